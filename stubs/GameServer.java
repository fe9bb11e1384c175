// STAND-IN: a plain stand-in for the horse racing game's online server, which cannot be had.
// Not the real server: it keeps accounts in memory and answers the game's requests over HTTP on localhost.
// Start: java stubs/GameServer.java [port]   (default 8080; the game's Server-URL attribute points at it)
// Requests are POST bodies "q=CODE|phone|gid|name|password|platform|serverKey|...", replies "CODE|STATUS|...".

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    static final int[] ODDS = {3, 4, 5, 8, 10, 20, 30, 40, 60, 80, 100, 125, 250, 500, 1000};

    static class Account {
        String phone;
        String password;
        String name;
        int bankroll = 1000;
        int[] horseIds = {0, 1, 2, 3, 4, 5};
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Random random = new Random();
    HttpServer http;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new GameServer().start(port);
        System.out.println("Game server stand-in on http://localhost:" + port + "/horse");
    }

    public void start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            byte[] reply = answer(body.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    synchronized String answer(String query) {
        String[] q = (query.startsWith("q=") ? query.substring(2) : query).split("\\|", -1);
        String code = q[0];
        if (q.length < 7) {
            return code + "|400|Bad request|";
        }
        Account account = accounts.get(q[1]);
        if (code.equals("101")) {
            if (account == null) {
                account = new Account();
                account.phone = q[1];
                account.password = q[4];
                account.name = q[3].isEmpty() ? q[1] : q[3];
                accounts.put(q[1], account);
            }
        }
        if (account == null || !account.password.equals(q[4])) {
            return code + "|401|Wrong phone number or password|";
        }
        switch (code) {
            case "101":
            case "102":
                return code + "|200|";
            case "1001":
                List<Integer> ids = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5));
                Collections.shuffle(ids, random);
                for (int i = 0; i < 6; i++) {
                    account.horseIds[i] = ids.get(i);
                }
                return "1001|200|" + account.bankroll + "|" + join(account.horseIds) + account.bankroll + "|" + account.name + "|";
            case "1002":
                return race(account, q);
            case "1003":
                List<Account> all = new ArrayList<>(accounts.values());
                all.sort((a, b) -> b.bankroll - a.bankroll);
                StringBuilder top = new StringBuilder("1003|200|" + (all.indexOf(account) + 1) + "|");
                for (int i = 0; i < Math.min(5, all.size()); i++) {
                    top.append(all.get(i).name).append('|').append(all.get(i).bankroll).append('|');
                }
                return top.toString();
            case "1004":
                if (q.length < 9) {
                    return "1004|400|Bad request|";
                }
                account.name = q[7];
                account.password = q[8];
                return "1004|200|";
            default:
                return code + "|404|Unknown request|";
        }
    }

    // q[7] balance, q[8..22] the 15 bet boxes: row k holds 5-k boxes, box (row, col) is the lane pair (row, 5-col)
    String race(Account account, String[] q) {
        int[][] bets = new int[5][5];
        int total = 0;
        try {
            int n = 8;
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5 - row; col++) {
                    bets[row][col] = Integer.parseInt(q[n++]);
                    if (bets[row][col] < 0 || bets[row][col] > 20) {
                        return "1002|400|Invalid bet|";
                    }
                    total += bets[row][col];
                }
            }
        } catch (RuntimeException e) {
            return "1002|400|Invalid bet|";
        }
        if (total > account.bankroll) {
            return "1002|402|Not enough money|";
        }
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5));
        Collections.shuffle(order, random);
        int first = Math.min(order.get(0), order.get(1));
        int second = Math.max(order.get(0), order.get(1));
        int idLow = Math.min(account.horseIds[first], account.horseIds[second]);
        int idHigh = Math.max(account.horseIds[first], account.horseIds[second]);
        int odds = ODDS[idHigh * (idHigh - 1) / 2 + idLow];
        account.bankroll += bets[first][5 - second] * odds - total;
        StringBuilder reply = new StringBuilder("1002|200|");
        for (int lane : order) {
            reply.append(lane).append('|');
        }
        return reply.append(account.bankroll).append('|').append(odds).append('|').toString();
    }

    static String join(int[] values) {
        StringBuilder s = new StringBuilder();
        for (int v : values) {
            s.append(v).append('|');
        }
        return s.toString();
    }
}
