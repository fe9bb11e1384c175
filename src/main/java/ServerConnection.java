/*
 * Sends one form-encoded POST at a time to the server URL on a new thread and stores the reply,
 * split at '|', under the code taken from its query. Callers wait with poll and then read the
 * fields with request. requestId ties each thread to the latest send, so a cancelled or older
 * request cannot change ready, failed or replies.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// 与游戏服务器的连接: 请求以 HTTP POST 在后台线程发送, 回复按请求代码保存
public final class ServerConnection {
    public static String url;//服务器地址, 来自 MIDlet 属性 Server-URL
    public static Hashtable replies = new Hashtable();//请求代码 -> 回复字段
    public boolean ready = true;//没有进行中的请求
    private boolean failed;
    private String error = "";
    private int requestId;
    private HttpConnection http;

    // query 形如 q=101|phone|gid|name|password|platform|serverKey|
    public final void send(final String query) {
        // The code sits between the leading 'q=' and the first '|', so q=101|... gives 101.
        final String code = query.substring(2, query.indexOf('|'));
        final int id = ++requestId;
        // Dropping the old reply makes poll return 0 until this request answers.
        replies.remove(code);
        failed = false;
        ready = false;
        new Thread() {
            public void run() {
                HttpConnection http = null;//本线程自己的连接, 之后的请求不会换掉它
                try {
                    // The field copy lets disconnect close this connection from another thread.
                    ServerConnection.this.http = http = (HttpConnection) Connector.open(url);
                    http.setRequestMethod(HttpConnection.POST);
                    http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = http.openOutputStream();
                    out.write(query.getBytes("UTF-8"));
                    out.close();
                    if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                        throw new IOException("HTTP " + http.getResponseCode());
                    }
                    InputStream in = http.openInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    int b;
                    while ((b = in.read()) != -1) {
                        reply.write(b);
                    }
                    in.close();
                    // Only the newest request may store its reply, so an answer that arrives after
                    // cancel has raised requestId is dropped.
                    if (id == requestId) {
                        replies.put(code, split(new String(reply.toByteArray(), "UTF-8")));
                    }
                } catch (Exception e) {
                    // Network errors, a non-200 status and read failures all end here with the
                    // same message.
                    if (id == requestId && !failed) {
                        fail("Cannot connect to the server. Please Try Again");
                    }
                }
                try {
                    // If Connector.open failed, http is null and the exception is swallowed like a
                    // close failure.
                    http.close();
                } catch (Exception e) {
                }
                if (id == requestId) {
                    ready = true;
                }
            }
        }.start();
    }

    // 回复已到返回 1, 等待中返回 0, 失败返回 -1
    public final int poll(int code) {
        // A failure takes priority over any stored reply.
        if (failed) {
            return -1;
        }
        return replies.containsKey("" + code) ? 1 : 0;
    }

    public final String errorText() {
        return error;
    }

    // 该请求的回复字段: [0] 代码, [1] 状态 (200 成功), 其后为数据或消息
    public static String[] request(int code) {
        return (String[]) replies.get("" + code);
    }

    // 取消等待中的请求
    public final void cancel() {
        // Raising requestId disowns the running thread, and ready is set at once instead of
        // waiting for that thread.
        requestId++;
        fail("Connection cancelled");
        ready = true;
    }

    public final void disconnect() {
        try {
            http.close();
        } catch (Exception e) {
        }
    }

    private void fail(String message) {
        error = message;
        failed = true;
    }

    // 以 '|' 分割
    private static String[] split(String s) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        // Empty fields between two '|' are kept, but a trailing '|' adds nothing. For example,
        // 1002|402|msg| gives three fields, and an empty string gives none.
        while ((end = s.indexOf('|', start)) >= 0) {
            fields.addElement(s.substring(start, end));
            start = end + 1;
        }
        if (start < s.length()) {
            fields.addElement(s.substring(start));
        }
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }
}
