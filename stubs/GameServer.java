/*
 * STAND-IN for the game's server, which is not part of this project and is not rebuilt.
 * A plain in-memory relay that lets the MIDlet run for two players: accounts, the online list,
 * messages, invites, games, turns and rematches, each reply computed from the requests it gets.
 * The clients compute the battle; this only keeps and hands on what they send. The billing side
 * answers unpaid. Formats are read off Protocol.java, RequestQueue.java and BattleCanvas.java.
 *
 * Run: java stubs/GameServer.java [PORT]   (default 8480), then start the game's JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so its posts to the server address reach here.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class GameServer {
    static final int WIDTH = 16, HEIGHT = 16;
    /** Minimap colour per tile id: 1 ground, 2 rough ground, 3 rock (stored negative: a wall, in two 2x2 blocks). */
    static final int[] TILE_COLOURS = {0x336600, 0x666633, 0x999999};

    static class Player {
        int id, credits = 1000, level = 1, wins, losses, draws, score, mech;
        String name, password;
        boolean online;
        List<Object[]> nodes = new ArrayList<>();      // kind, sender id, sender name, text
        List<Object[]> chat = new ArrayList<>();       // sender id, sender name, text
        byte[] pendingGame;                            // game state waiting for reply 51 or 57
        Game game;
    }

    static class Game {
        int id;
        Player first, second;                          // first starts
        long started = System.currentTimeMillis();
        byte[] tiles = new byte[WIDTH * HEIGHT];
        Map<Player, ArrayDeque<byte[][]>> turnsFor = new HashMap<>();
        Map<Player, Integer> rematch = new HashMap<>(); // 1 wants one, 0 left
        List<Player> reported = new ArrayList<>();
        Game rematchGame;

        Player other(Player p) { return p == first ? second : first; }
    }

    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<Integer, Player[]> invites = new HashMap<>();  // invite id: inviter, invitee
    int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        GameServer state = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> state.serve(exchange));
        server.start();
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }

    void serve(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        synchronized (this) {
            reply = answer(parse(new String(body, "ISO-8859-1")));
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** k=v&k=v&...; values are not URL-encoded, a backslash escapes the next character. */
    static Map<String, String> parse(String body) {
        Map<String, String> fields = new HashMap<>();
        StringBuilder key = new StringBuilder(), value = new StringBuilder();
        boolean inValue = false;
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : '&';
            if (c == '\\' && i + 1 < body.length()) {
                (inValue ? value : key).append(body.charAt(++i));
            } else if (c == '=' && !inValue) {
                inValue = true;
            } else if (c == '&' && inValue && isFieldStart(body, i + 1)) {
                fields.put(key.toString(), value.toString());
                key.setLength(0);
                value.setLength(0);
                inValue = false;
            } else {
                (inValue ? value : key).append(c);
            }
        }
        return fields;
    }

    /** An '&' ends a value only where a field name and '=', or the end of the body, follow. */
    static boolean isFieldStart(String body, int at) {
        if (at >= body.length()) return true;
        int eq = body.indexOf('=', at);
        for (int i = at; i < eq; i++) {
            if (!Character.isLetterOrDigit(body.charAt(i))) return false;
        }
        return eq > at;
    }

    byte[] answer(Map<String, String> f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int req = Integer.parseInt(f.getOrDefault("req", "0"));
        String name = f.getOrDefault("nam", "").toUpperCase();
        Player me = players.get(name);
        if (req == 70) {
            header(out);
            if (name.isEmpty() || me != null) {
                out.writeByte(1);
                out.writeUTF(name.isEmpty() ? "Please enter a name." : "The name " + name + " is already taken.");
            } else {
                me = new Player();
                me.id = nextId++;
                me.name = name;
                me.password = f.getOrDefault("pwd", "");
                players.put(name, me);
                out.writeByte(0);
                out.writeInt(me.credits);
                out.writeUTF("Welcome");
                out.writeUTF("Registration complete. You can now play online as " + name + ".");
            }
            return bytes.toByteArray();
        }
        if (me == null || !me.password.equals(f.getOrDefault("pwd", ""))) {
            out.writeShort(2);
            out.writeByte(60);
            out.writeInt(3);
            return bytes.toByteArray();
        }
        header(out);
        Game game = me.game;
        switch (req) {
            case 15:
                me.online = true;
                out.writeInt(me.id);
                out.writeUTF(me.name);
                out.writeShort(me.credits);
                out.writeUTF("Welcome back, " + me.name + ". " + countOnline() + " player(s) online.");
                out.writeByte(me.level);
                out.writeInt(me.wins);
                out.writeInt(me.losses);
                out.writeInt(me.draws);
                out.writeInt(me.score);
                writeBytes(out, mechImage(me.mech));
                out.writeByte(me.mech);
                out.writeInt(3000);
                out.writeInt(2000);
                break;
            case 4:
                me.mech = Math.max(0, Math.min(5, Integer.parseInt(f.getOrDefault("mct", "0"))));
                writeBytes(out, mechImage(me.mech));
                break;
            case 51: {
                String term = f.getOrDefault("stm", "").toUpperCase();
                List<Player> list = new ArrayList<>();
                for (Player p : players.values()) {
                    if (p != me && p.online && p.name.contains(term)) list.add(p);
                }
                out.writeBoolean(true);
                out.writeInt(list.size());
                out.writeInt(list.size());
                for (Player p : list) {
                    out.writeInt(p.id);
                    out.writeUTF("");
                    out.writeUTF(p.name);
                    out.writeUTF(p.mech + "," + p.level + "," + p.wins + "," + p.losses + "," + p.draws + "," + p.score);
                }
                out.writeBoolean(false);
                out.writeInt(me.nodes.size());
                for (Object[] node : me.nodes) {
                    out.writeByte((Integer) node[0]);
                    out.writeInt((Integer) node[1]);
                    out.writeUTF((String) node[2]);
                    out.writeUTF((String) node[3]);
                }
                me.nodes.clear();
                out.writeBoolean(me.pendingGame != null);
                if (me.pendingGame != null) {
                    out.write(me.pendingGame);
                    me.pendingGame = null;
                }
                break;
            }
            case 53: {
                Player to = byId(Integer.parseInt(f.getOrDefault("opl", "0")));
                int invite = nextId++;
                if (to != null && to.online) {
                    invites.put(invite, new Player[]{me, to});
                    to.nodes.add(new Object[]{10, me.id, me.name, String.valueOf(invite)});
                } else {
                    me.nodes.add(new Object[]{30, 0, "", "That player is no longer online."});
                }
                out.writeBoolean(to != null && to.online);
                out.writeInt(invite);
                break;
            }
            case 54: {
                Player[] invite = invites.remove(Integer.parseInt(f.getOrDefault("gid", "0")));
                if (invite == null || invite[1] != me || !invite[0].online) {
                    out.writeBoolean(false);
                    out.writeUTF("The invitation is no longer open.");
                } else {
                    Game started = newGame(invite[0], me);
                    invite[0].game = me.game = started;
                    invite[0].pendingGame = gameState(started, invite[0]);
                    out.writeBoolean(true);
                    out.write(gameState(started, me));
                }
                break;
            }
            case 55: {
                Player to = byId(Integer.parseInt(f.getOrDefault("opl", "0")));
                if (to != null) to.nodes.add(new Object[]{20, me.id, me.name, text(f.get("msg"))});
                out.writeBoolean(to != null);
                break;
            }
            case 1:
                if (game != null) {
                    game.turnsFor.get(game.other(me)).add(new byte[][]{hex(f.get("mv1")), hex(f.get("mv2"))});
                }
                out.writeBoolean(game != null);
                break;
            case 2: {
                byte[][] turn = game == null ? null : game.turnsFor.get(me).poll();
                out.writeBoolean(turn != null);
                if (turn != null) {
                    for (byte[] record : turn) {
                        out.writeInt(record.length);
                        out.write(record);
                    }
                } else {
                    out.writeShort(me.chat.size());
                    for (Object[] line : me.chat) {
                        out.writeInt((Integer) line[0]);
                        out.writeUTF((String) line[1]);
                        out.writeUTF((String) line[2]);
                    }
                    me.chat.clear();
                }
                break;
            }
            case 23:
                if (game != null) game.other(me).chat.add(new Object[]{me.id, me.name, text(f.get("msg"))});
                break;
            case 21: {
                int outcome = Integer.parseInt(f.getOrDefault("oct", "0"));
                if (game != null && !game.reported.contains(me)) {
                    game.reported.add(me);
                    if (outcome == 10) { me.wins++; me.score += 100; }
                    else if (outcome == 30) { me.draws++; me.score += 50; }
                    else if (outcome == 20 || outcome == 40) me.losses++;
                    me.level = 1 + me.score / 500;
                }
                long seconds = game == null ? 0 : (System.currentTimeMillis() - game.started) / 1000;
                out.writeInt(me.wins);
                out.writeInt(me.losses);
                out.writeInt(me.draws);
                out.writeInt(me.score);
                out.writeByte(me.level);
                out.writeUTF(String.format("%d:%02d", seconds / 60, seconds % 60));
                break;
            }
            case 57: {
                Player other = game == null ? null : game.other(me);
                boolean wants = "1".equals(f.get("rem"));
                if (!wants || other == null || !other.online || Integer.valueOf(0).equals(game.rematch.get(other))) {
                    if (game != null) game.rematch.put(me, 0);
                    out.writeByte(30);
                } else if (game.rematchGame != null || Integer.valueOf(1).equals(game.rematch.get(other))) {
                    // Both asked: the first to see it makes the new game, the other gets it next poll.
                    if (game.rematchGame == null) game.rematchGame = newGame(game.second, game.first);
                    me.game = game.rematchGame;
                    out.writeByte(20);
                    out.write(gameState(game.rematchGame, me));
                } else {
                    game.rematch.put(me, 1);
                    out.writeByte(10);
                    out.writeInt(game.id);
                }
                break;
            }
            case 80:
                out.writeUTF("Top Up Info");
                out.writeUTF("Credit: " + me.credits + "\nNo payment has been made: billing is not available, so no credit can be bought.");
                break;
            case 59:
                me.online = false;
                break;
            default:
                bytes.reset();
                out.writeShort(2);
                out.writeByte(60);
                out.writeInt(99);
                out.writeUTF("Error");
                out.writeUTF("Unknown request " + req);
        }
        return bytes.toByteArray();
    }

    static void header(DataOutputStream out) throws IOException {
        out.writeShort(2);
        out.writeByte(0);
    }

    int countOnline() {
        int n = 0;
        for (Player p : players.values()) if (p.online) n++;
        return n;
    }

    Player byId(int id) {
        for (Player p : players.values()) if (p.id == id) return p;
        return null;
    }

    Game newGame(Player first, Player second) {
        Game game = new Game();
        game.id = nextId++;
        game.first = first;
        game.second = second;
        game.turnsFor.put(first, new ArrayDeque<>());
        game.turnsFor.put(second, new ArrayDeque<>());
        for (int i = 0; i < game.tiles.length; i++) {
            int x = i % WIDTH, y = i / WIDTH;
            boolean rock = (x == 6 || x == 7) && (y == 10 || y == 11) || (x == 10 || x == 11) && (y == 4 || y == 5);
            game.tiles[i] = (byte) (rock ? -3 : (x + y) % 4 == 0 ? 2 : 1);
        }
        return game;
    }

    /** The layout Protocol.readGameState reads, from the side of player me. */
    byte[] gameState(Game game, Player me) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Player other = game.other(me);
        boolean first = game.first == me;
        out.writeBoolean(first);
        out.writeInt(first ? 2 : 13);
        out.writeInt(first ? 2 : 13);
        out.writeInt(first ? 13 : 2);
        out.writeInt(first ? 13 : 2);
        out.writeInt(game.id);
        out.writeUTF(other.name);
        out.writeInt(other.mech);
        out.writeByte(other.level);
        out.writeShort(me.credits);
        writeBytes(out, mechImage(other.mech));
        writeBytes(out, png(16 * TILE_COLOURS.length, 16, null));
        out.writeByte(WIDTH);
        out.writeByte(HEIGHT);
        out.write(game.tiles);
        out.writeByte(TILE_COLOURS.length);
        for (int colour : TILE_COLOURS) out.writeInt(colour);
        return bytes.toByteArray();
    }

    static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
    }

    /** Placeholder art (none exists): a strip of four 32x32 frames in one plain colour per mech type. */
    static byte[] mechImage(int type) throws IOException {
        return png(128, 32, new Color(0x808080 + type * 0x201000 & 0xffffff));
    }

    /** A plain image; with no colour given, one 16x16 tile per tile id in its minimap colour. */
    static byte[] png(int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int x = 0; x < width; x += 16) {
            g.setColor(colour != null ? colour : new Color(TILE_COLOURS[x / 16]));
            g.fillRect(x, 0, 16, height);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A msg field: hex of the bytes DataOutputStream.writeUTF wrote. */
    static String text(String hexText) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(hex(hexText))).readUTF();
    }

    static byte[] hex(String text) {
        if (text == null) return new byte[0];
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
