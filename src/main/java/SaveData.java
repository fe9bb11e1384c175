/*
 * Loads or creates one saved game in a MIDP record store named after the profile plus
 * "HorseRacing", and writes it back on request. The constructor reads the first enumerated record.
 * If it can't, it appends a new record built from the defaults. save then overwrites record ID 1
 * with the current fields. Every path uses the same field order: account name, password, three
 * name and money pairs, a short difficulty, the save time and the phone number, so the reader and
 * both writers must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// 存档
public final class SaveData {
    public String profile;//存档文件名
    public String phoneNumber;//电话号码
    public String saveTime;//存档时间
    /**
     * Fixed at three entries, since the constructor and save each loop exactly three times.
     */
    public String[] playerNames = { "player1", "player2", "player3" };
    public String name;//账号名
    public String password;//密码
    public int[] playerMoney = { 200, 200, 200 };
    public short difficulty;
  
    public SaveData(String profile, String phoneNumber) {
        //初始化基本数据
        this.phoneNumber = "";
        this.saveTime = "";
        this.name = "";
        this.password = "";
        
        this.profile = profile;
        // Calling equals on the argument means a null phone number throws NullPointerException; an
        // empty one keeps the default "".
        if (!phoneNumber.equals("")) {
            this.phoneNumber = phoneNumber;
        }


        //从RMS加载参数数据
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            // The second argument creates a missing store, so an empty store fails at the read
            // below rather than here.
            rs = RecordStore.openRecordStore(profile + "HorseRacing", true);
            // 如果有存档读档
            re       = rs.enumerateRecords(null, null, true);
            // With no records, nextRecordId throws, sending control to the catch, which writes the
            // default record.
            ByteArrayInputStream bais   = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
            
            DataInputStream dis      = new DataInputStream(bais);
            name = dis.readUTF();
            password = dis.readUTF();
            for (int i = 0; i < 3; i++) {
                playerNames[i] = dis.readUTF();
                playerMoney[i] = dis.readInt();
            }
            difficulty = dis.readShort();
            saveTime = dis.readUTF();
            // Fields read before a failure keep their loaded values, and those are what the catch
            // writes into the new record.
            this.phoneNumber = dis.readUTF();
            rs.closeRecordStore();
            return;
        }
        catch (Exception e) {
            // rs is null only when opening the store failed; then nothing is written and the
            // object keeps its defaults.
            if (rs != null){//没存档则新建一个
                try { 
                    ByteArrayOutputStream outs = new ByteArrayOutputStream();
                    DataOutputStream outputstream = new DataOutputStream(outs);
                    outputstream.writeUTF(name);
                    outputstream.writeUTF(password);
                    for (int i = 0; i < 3; i++) {
                        outputstream.writeUTF(playerNames[i]);
                        outputstream.writeInt(playerMoney[i]);
                    }
                    outputstream.writeShort(0);
                    // A new record always gets difficulty 0 and a creation time in milliseconds,
                    // held as decimal text.
                    saveTime="" + new Date().getTime();
                    outputstream.writeUTF(saveTime);
                    
                    outputstream.writeUTF(this.phoneNumber);
                    outputstream.flush();                    
                    outputstream.close();
                    byte[] data = outs.toByteArray();
                    rs.addRecord(data, 0, data.length); 
                    return;
                } catch (Exception f) {
                    return;
                }
            }
            return;        
        }
        finally
        {
            try { if (rs != null) rs.closeRecordStore();  } catch (Exception e) { return; }
        }        

    
    }

    //存档
    public final void save(String[] playerNames, int[] playerMoney, int difficulty, String phoneNumber
        , String name, String password) {
        // Both arrays need at least three elements; a shorter one throws before anything is
        // stored.
        for (int i = 0; i < 3; i++) {
            this.playerNames[i] = playerNames[i];
            this.playerMoney[i] = playerMoney[i];
        }
        this.difficulty = (short) difficulty;
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.password = password;

        RecordStore recordStore = null;

        try{
            recordStore = RecordStore.openRecordStore(profile + "HorseRacing", true);

            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            DataOutputStream outputstream = new DataOutputStream(outs);
            outputstream.writeUTF(this.name);
            outputstream.writeUTF(this.password);
            for (int i = 0; i < 3; i++) {
                outputstream.writeUTF(this.playerNames[i]);
                outputstream.writeInt(this.playerMoney[i]);
            }
            outputstream.writeShort(this.difficulty);
            // saveTime is not refreshed here, so the record keeps the time it was created or
            // loaded with.
            outputstream.writeUTF(saveTime);
            outputstream.writeUTF(this.phoneNumber);
            outputstream.flush();                    
            outputstream.close();
            byte[] data = outs.toByteArray();
            // Record IDs start at 1, so this replaces the record the constructor appended to a new
            // store; any failure is swallowed and only the in-memory fields change.
            recordStore.setRecord(1, data, 0, data.length); 
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (Exception e) { return; }
            }
        }
    }
}
