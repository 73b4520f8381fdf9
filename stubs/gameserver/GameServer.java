/*
 * Stand-in for the 乐游天地 game server, which can't be had here: a plain one that lets the client run.
 * One process on one port answers
 *  - as the login server: the login-server and game-server lists, registration and member cards;
 *  - as two game servers, told apart by the local address the client reached (127.0.0.1, 127.0.0.2):
 *    login, rooms with their tables and seats (象棋三室 has one table), ready and the start of a game, and
 *    the relay of a game's packets between the two players and their spectators (the clients judge the moves);
 *  - as the chat server of each table.
 * Users registered through it live in memory only. Layouts: see Wire and the client's parsers.
 * Run: java -cp target/test-classes gameserver.GameServer [port]   (default 2000)
 */
package gameserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public final class GameServer {
    static final int TABLES = 8;
    private static final int[] FIELDS = {0, 1, 2, 3, 4, 5, 6, 7, 9, 11, 12, 13, 14, 16};
    private static final String RANKS = "[9-1]%d级棋士,大师,特级大师,";
    private static final byte[] TIME_LIMITS = Wire.text("0 600 600 0 0 0 0\0");

    private final int port;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final Server[] servers = {new Server("127.0.0.1", "象棋一服"), new Server("127.0.0.2", "象棋二服")};
    private final Map<Integer, List<Conn>> chats = new HashMap<>();
    private final Random random = new Random();
    private int guests;
    private int chatIds;
    /** How many of its game servers the login server lists; a test may list only the first. */
    public volatile int listed = 2;

    public GameServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 2000);
        server.start();
        System.out.println("game server stand-in on 127.0.0.1 and 127.0.0.2, port " + server.port);
    }

    public void start() throws IOException {
        for (Server s : servers) {
            ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(s.host));
            listeners.add(listener);
            new Thread(() -> accept(listener, s), "accept " + s.host).start();
        }
    }

    public void stop() throws IOException {
        for (ServerSocket listener : listeners) {
            listener.close();
        }
        listeners.clear();
    }

    /** A registered user, as a test sets one up. */
    public synchronized void addUser(String name, String password) {
        users.put(name.toLowerCase(), new User(Wire.text(password), Wire.text(name)));
    }

    private void accept(ServerSocket listener, Server server) {
        try {
            while (true) {
                Conn c = new Conn(listener.accept(), server);
                Thread t = new Thread(c, "client of " + server.host);
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private synchronized void handle(Conn c, ByteBuffer p) {
        int type = p.getInt(0);
        switch (type) {
            case 0x14: serverList(c); break;
            case 0x15: gameServers(c); break;
            case 0x16: register(c, p); break;
            case 0x45: member(c, p); break;
            case 0x100: login(c, p); break;
            case 0x102: rooms(c); break;
            case 0x104: enter(c, p); break;
            case 0x107: seat(c, p); break;
            case 0x10C: ready(c); break;
            case 0x108: startGame(c, p.getShort(8)); break;
            case 0x110: if (c.player != null) c.send(p.array()); break;
            case 0x200: join(c, p); break;
            case 0x201: case 0x202: leaveGame(c, false); break;
            case 0x203: leaveGame(c, true); break;
            case 0x305: chatLogin(c, p); break;
            case 0x80000308: toChat(c, p.array()); break;
            default:
                if ((type & 0x7fffff00) == 0x4000) {
                    relay(c, p);
                }
        }
    }

    private synchronized void closed(Conn c) {
        leaveGame(c, false);
        if (c.player != null) {
            leaveRoom(c.player);
        }
        leaveChat(c);
    }

    // ---------------------------------------------------------------- login server

    private void serverList(Conn c) {
        Wire.Out o = new Wire.Out().i32(1).i32(0).i16(0).i16(1).i32(1);
        o.fixed(c.local.getAddress(), 4).str("乐游天地").str(c.local.getHostAddress());
        c.send(o.packet(0x80000014));
    }

    private void gameServers(Conn c) {
        Wire.Out o = new Wire.Out().i32(1).i32(0).i32(port).i32(0).i32(listed);
        for (Server s : Arrays.copyOf(servers, listed)) {
            o.i32(s.players()).i32(0).fixed(s.address(), 4).str(s.title).str(s.host);
        }
        c.send(o.packet(0x80000015));
    }

    private void register(Conn c, ByteBuffer p) {
        byte[] name;
        byte[] nick;
        byte[] password;
        if (p.getShort(16) == 2) {
            do {
                name = Wire.text("qy" + (10000 + random.nextInt(90000)));
            } while (users.containsKey(Wire.key(name)));
            nick = Wire.text("棋友");
            password = Wire.text(String.valueOf(100000 + random.nextInt(900000)));
        } else {
            name = Wire.key(Wire.cstr(p, 20)).getBytes(ISO_8859_1);
            nick = Wire.cstr(p, 40);
            password = Wire.key(Wire.cstr(p, 60)).getBytes(ISO_8859_1);
            if (users.containsKey(Wire.key(name))) {
                c.send(new Wire.Out().i32(0).str("用户名已经被注册,请换一个用户名.").packet(0x80000016));
                return;
            }
        }
        users.put(Wire.key(name), new User(password, nick));
        c.send(new Wire.Out().i32(1).fixed(name, 20).fixed(nick, 20).fixed(password, 20).packet(0x80000016));
    }

    private void member(Conn c, ByteBuffer p) {
        String name = Wire.key(Wire.cstr(p, 16));
        byte[] password = Wire.key(Wire.cstr(p, 36)).getBytes(ISO_8859_1);
        String card = Wire.key(Wire.cstr(p, 52));
        User user = users.get(name);
        String error = null;
        if (user != null && !Wire.key(user.password).equals(Wire.key(password))) {
            error = "用户名或密码错误.";
        } else {
            for (User other : users.values()) {
                if (other != user && card.equals(other.card)) {
                    error = "这张会员卡已经注册过了.";
                }
            }
        }
        if (error != null) {
            c.send(new Wire.Out().i32(0).i32(0).i32(0).str(error).packet(0x80000045));
            return;
        }
        if (user == null) {
            user = new User(password, Wire.text(name));
            users.put(name, user);
        }
        user.card = card;
        c.send(new Wire.Out().i32(1).packet(0x80000045));
    }

    // ---------------------------------------------------------------- game server: login and rooms

    private void login(Conn c, ByteBuffer p) {
        byte[] name = Wire.cstr(p, 12);
        int code = 1;
        int guest = 0;
        if (Wire.key(name).startsWith("#guest")) {
            guest = ++guests;
        } else {
            User user = users.get(Wire.key(name));
            if (user == null) {
                code = 8;
            } else if (!Wire.key(user.password).equals(Wire.key(Wire.cstr(p, 32)))) {
                code = 32;
            }
        }
        c.send(new Wire.Out().i32(code).i32(0).i32(guest).fixed(new byte[0], 16).str("").u8(0).str("")
                .packet(0x80000100));
    }

    private void rooms(Conn c) {
        Wire.Out o = new Wire.Out().i32(1).i16(c.server.rooms.length).i16(0);
        for (Room r : c.server.rooms) {
            o.fixed(r.name, 40).i16(0).i16(0).i16(r.players.size()).i16(0);
        }
        for (Room r : c.server.rooms) {
            o.i32(1).u8(0);
        }
        c.send(o.packet(0x80000102));
    }

    private void enter(Conn c, ByteBuffer p) {
        Room room = c.server.room(Wire.cstr(p, 44));
        if (room == null) {
            c.send(new Wire.Out().i32(0).packet(0x80000104));
            return;
        }
        byte[] name = Wire.cstr(p, 8);
        if (c.player != null) {
            leaveRoom(c.player);
        }
        Player me = new Player(c, name, users.get(Wire.key(name)), room);
        c.player = me;
        Wire.Out added = new Wire.Out().i32(0);
        record(added, me);
        broadcast(room, added.packet(0x80000105), null);
        room.players.add(me);

        Wire.Out o = new Wire.Out().i32(1).fixed(room.name, 40).i32(0).i16(room.players.size()).i16(0);
        o.i16(room.games.length).i16(room.id).fixed(new byte[0], 40).i16(port).fixed(new byte[0], 42).str(RANKS);
        o.u8(FIELDS.length);
        for (int f : FIELDS) {
            o.u8(f | 0x40);
        }
        for (Player pl : room.players) {
            record(o, pl);
        }
        c.send(o.packet(0x80000104));
    }

    private void record(Wire.Out o, Player pl) {
        User u = pl.user;
        o.str(pl.name).str(u.nick).u8(0).i32(Math.max(0, u.wins - u.losses)).i32(u.wins).i32(u.losses)
                .i32(u.draws).i16(0).u8(11).i32(u.level).u8(pl.status).i16(pl.slot).u8(pl.index)
                .u8(pl.ready ? 1 : 0);
    }

    private void leaveRoom(Player pl) {
        pl.room.players.remove(pl);
        pl.conn.player = null;
        broadcast(pl.room, new Wire.Out().i32(0).fixed(pl.name, 20).packet(0x80000106), null);
    }

    private void seat(Conn c, ByteBuffer p) {
        Player me = c.player;
        int action = p.getShort(8);
        int slot = p.getShort(10);
        int index = p.getShort(12);
        if (action == 0 && (me.status == 1 || me.status == 3)) {
            me.stand();
        } else if (action == 1 && slot >= 0 && slot < me.room.games.length && (index == 0 || index == 1)) {
            if (me.room.occupant(slot, index) != null) {
                c.send(new Wire.Out().i32(0).packet(0x80000112));
                return;
            }
            me.status = 1;
            me.slot = slot;
            me.index = index;
            me.ready = false;
        } else if (action == 3 && slot >= 0 && slot < me.room.games.length) {
            me.status = 3;
            me.slot = slot;
            me.index = index;
        } else {
            return;
        }
        update(me);
        if (me.status == 3 && me.room.games[slot] != null) {
            c.send(gameStart(c, slot));
        }
    }

    private void update(Player pl) {
        broadcast(pl.room, new Wire.Out().i32(0).fixed(pl.name, 20).i16(pl.status).i16(pl.slot).i16(pl.index)
                .i16(0).i16(0).i16(0).packet(0x80000107), null);
    }

    private void ready(Conn c) {
        Player me = c.player;
        if (me.status == 1) {
            me.ready = true;
            broadcast(me.room, new Wire.Out().i32(0).fixed(me.name, 20).i32(1).packet(0x8000010C), null);
        }
    }

    /** Sent by a client that sees both players at the table ready. */
    private void startGame(Conn c, int slot) {
        Room room = c.player.room;
        Player red = room.occupant(slot, 0);
        Player black = room.occupant(slot, 1);
        if (room.games[slot] != null || red == null || black == null || !red.ready || !black.ready) {
            return;
        }
        red.status = black.status = 2;
        red.ready = black.ready = false;
        room.games[slot] = new Game(room, slot, red, black, ++chatIds);
        broadcast(room, gameStart(c, slot), null);
    }

    private byte[] gameStart(Conn c, int slot) {
        return new Wire.Out().i32(0).i16(slot).i16(0).fixed(Wire.text(c.server.host), 40).packet(0x80000108);
    }

    private void broadcast(Room room, byte[] packet, Conn except) {
        for (Player pl : room.players) {
            if (pl.conn != except) {
                pl.conn.send(packet);
            }
        }
    }

    // ---------------------------------------------------------------- game server: a game

    private void join(Conn c, ByteBuffer p) {
        Room room = c.server.room(Wire.cstr(p, 28));
        int slot = p.getShort(108);
        int seat = p.getShort(110);
        Game game = room == null || slot < 0 || slot >= room.games.length ? null : room.games[slot];
        if (game == null) {
            c.send(new Wire.Out().i32(0).packet(0x80000200));
            return;
        }
        c.game = game;
        c.seat = seat;
        c.name = Wire.cstr(p, 8);
        if (seat < 2) {
            game.conns[seat] = c;
        } else {
            game.watchers.add(c);
        }
        Wire.Out o = new Wire.Out().i32(1).i16(2).i16(game.chat);
        for (int s = 0; s < 2; s++) {
            o.i32(s).fixed(game.players[s].name, 20).fixed(new byte[0], 20).i32(1);
        }
        c.send(o.i32(TIME_LIMITS.length).raw(TIME_LIMITS).packet(0x80000200));
        c.send(new Wire.Out().i32(0).packet(0x80000204));
        Wire.Out state = new Wire.Out().i32(0).i32(0).i32(2);
        for (int s = 0; s < 2; s++) {
            state.fixed(game.players[s].name, 20).i32(0);
        }
        c.send(state.packet(0x8000022B));
        if (!game.moves.isEmpty()) {
            Wire.Out record = new Wire.Out().i32(1).fixed(new byte[0], 64).i32(1).i16(game.moves.size()).i16(0)
                    .i16(0).i16(0);
            for (int[] m : game.moves) {
                record.i16(m[1]).i16(m[2]).i16(m[3]).i16(m[4]);
            }
            c.send(record.packet(0x80004009));
        }
    }

    /**
     * Passes a game packet on. Moves, the start of a round and a lost game go to everyone at the
     * table, the sender too (its own board moves on the echo); a request or a refused reply goes to the
     * opponent; an agreed reply to everyone but its sender, and an agreed new round to its sender too.
     */
    private void relay(Conn c, ByteBuffer p) {
        Game game = c.game;
        if (game == null) {
            return;
        }
        int type = p.getInt(0);
        keepScore(game, type, p.getInt(8));
        keepMoves(game, c.seat, p);
        byte[] packet = p.array();
        int kind = type & 0x7fffffff;
        if ((kind == 0x4000 || kind == 0x4003 || kind == 0x4004 || kind == 0x4006)
                && (type == kind || p.getInt(8) != 1)) {
            if (c.seat < 2 && game.conns[1 - c.seat] != null) {
                game.conns[1 - c.seat].send(packet);
            }
            return;
        }
        boolean echo = type == 0x4001 || type == 0x4002 || type == 0x4005
                || (type == 0x80004006 && p.getInt(8) == 1);
        for (Conn other : game.all()) {
            if (other != c || echo) {
                other.send(packet);
            }
        }
    }

    private void keepScore(Game game, int type, int value) {
        if (type == 0x4002) {
            game.over = false;
        } else if (type == 0x4005 && !game.over && (value == 1 || value == 2)) {
            game.over = true;
            game.players[value - 1].result(-1);
            game.players[2 - value].result(1);
        } else if (type == 0x80004004 && value == 1 && !game.over) {
            game.over = true;
            game.players[0].result(0);
            game.players[1].result(0);
        }
    }

    /**
     * Keeps the moves of the round for whoever joins it later (the client's handleMoveList): each as
     * the seat that made it and its from and to, all in the frame of the round's first mover (red).
     */
    private void keepMoves(Game game, int seat, ByteBuffer p) {
        int type = p.getInt(0);
        List<int[]> moves = game.moves;
        if (type == 0x4001 || (type == 0x80004006 && p.getInt(8) == 1)) {
            moves.clear();
        } else if (type == 0x4002 && seat < 2) {
            boolean flip = !moves.isEmpty() && moves.get(0)[0] != seat;
            int[] m = {seat, p.getShort(8), p.getShort(10), p.getShort(12), p.getShort(14)};
            for (int i = 1; flip && i < 5; i++) {
                m[i] = (i % 2 == 1 ? 8 : 9) - m[i];
            }
            moves.add(m);
        } else if (type == 0x80004003 && p.getInt(8) == 1 && !moves.isEmpty()) {
            // an agreed take-back, sent by the opponent of who asked: their last move goes, and any after it
            int steps = moves.get(moves.size() - 1)[0] == 1 - seat ? 1 : moves.size() > 1 ? 2 : 0;
            moves.subList(moves.size() - steps, moves.size()).clear();
        }
    }

    private void leaveGame(Conn c, boolean escape) {
        Game game = c.game;
        if (game == null) {
            return;
        }
        c.game = null;
        if (c.seat >= 2) {
            game.watchers.remove(c);
            return;
        }
        game.conns[c.seat] = null;
        game.left[c.seat] = true;
        if (escape && !game.over) {
            game.over = true;
            game.players[c.seat].result(-1);
        }
        byte[] quit = new Wire.Out().i32(0).fixed(c.name, 20).packet(0x80000202);
        for (Conn other : game.all()) {
            other.send(quit);
        }
        if (game.left[0] && game.left[1]) {
            endGame(game);
        }
    }

    /** Both players have left the board: the table empties and the room learns the new scores. */
    private void endGame(Game game) {
        Room room = game.room;
        room.games[game.slot] = null;
        Wire.Out o = new Wire.Out().i32(0).i16(game.slot).i16(0).i32(2);
        for (int s = 0; s < 2; s++) {
            User u = game.players[s].user;
            o.i32(s).i32(Math.max(0, u.wins - u.losses)).i32(u.wins).i32(u.losses).i32(u.draws).i32(0).i32(0)
                    .i32(0);
        }
        for (Player pl : room.players) {
            if (pl.slot == game.slot) {
                pl.status = 0;
                pl.slot = -1;
                pl.index = -1;
                pl.ready = false;
            }
        }
        broadcast(room, o.packet(0x80000109), null);
    }

    // ---------------------------------------------------------------- chat server

    private void chatLogin(Conn c, ByteBuffer p) {
        leaveChat(c);
        List<Conn> members = chats.computeIfAbsent(p.getInt(8), k -> new ArrayList<>());
        c.chat = p.getInt(8);
        c.name = Wire.cstr(p, 672);
        byte[] score = Wire.cstr(p, 728);
        c.chatUser = new Wire.Out().str("").str("").str(c.name).str(Wire.cstr(p, 692)).str("")
                .str(score.length > 0 ? score : Wire.text("0")).fixed(new byte[0], 7).str("").str("").bytes();
        Wire.Out o = new Wire.Out().i32(1).i32(members.size()).i32(4);
        Wire.Out joined = new Wire.Out().i32(0).i32(4);
        for (Conn m : members) {
            o.raw(m.chatUser);
        }
        joined.raw(c.chatUser);
        c.send(o.packet(0x8000033A));
        toChat(c, joined.packet(0x8000033B));
        members.add(c);
    }

    private void toChat(Conn c, byte[] packet) {
        for (Conn m : chats.getOrDefault(c.chat, new ArrayList<>())) {
            if (m != c) {
                m.send(packet);
            }
        }
    }

    private void leaveChat(Conn c) {
        List<Conn> members = chats.get(c.chat);
        if (members != null && members.remove(c)) {
            toChat(c, new Wire.Out().i32(0).str(c.name).packet(0x80000334));
        }
    }

    // ---------------------------------------------------------------- state

    private static final class User {
        final byte[] password;
        final byte[] nick;
        String card;
        int wins;
        int losses;
        int draws;
        int level;

        User(byte[] password, byte[] nick) {
            this.password = password;
            this.nick = nick;
        }
    }

    private final class Server {
        final String host;
        final String title;
        final Room[] rooms = {new Room(0, "象棋一室", TABLES), new Room(1, "象棋二室", TABLES), new Room(2, "象棋三室", 1)};

        Server(String host, String title) {
            this.host = host;
            this.title = title;
        }

        byte[] address() {
            try {
                return InetAddress.getByName(host).getAddress();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        int players() {
            int players = 0;
            for (Room r : rooms) {
                players += r.players.size();
            }
            return players;
        }

        Room room(byte[] name) {
            for (Room r : rooms) {
                if (Wire.key(Wire.cstr(Wire.le(r.name), 0)).equals(Wire.key(name))) {
                    return r;
                }
            }
            return null;
        }
    }

    private static final class Room {
        final int id;
        final byte[] name;
        final List<Player> players = new ArrayList<>();
        final Game[] games;

        Room(int id, String name, int tables) {
            this.id = id;
            this.name = Wire.text(name);
            this.games = new Game[tables];
        }

        /** The player seated or playing at the seat. */
        Player occupant(int slot, int index) {
            for (Player pl : players) {
                if (pl.slot == slot && pl.index == index && (pl.status == 1 || pl.status == 2)) {
                    return pl;
                }
            }
            return null;
        }
    }

    private final class Player {
        final Conn conn;
        final byte[] name;
        final User user;
        final Room room;
        int status;
        int slot = -1;
        int index = -1;
        boolean ready;

        Player(Conn conn, byte[] name, User user, Room room) {
            this.conn = conn;
            this.name = name;
            this.user = user != null ? user : new User(new byte[0], name);
            this.room = room;
        }

        void stand() {
            status = 0;
            slot = -1;
            index = -1;
            ready = false;
        }

        void result(int outcome) {
            if (outcome > 0) {
                user.wins++;
            } else if (outcome < 0) {
                user.losses++;
            } else {
                user.draws++;
            }
            user.level += outcome;
        }
    }

    private static final class Game {
        final Room room;
        final int slot;
        final Player[] players;
        final int chat;
        final Conn[] conns = new Conn[2];
        final boolean[] left = new boolean[2];
        final List<Conn> watchers = new ArrayList<>();
        final List<int[]> moves = new ArrayList<>();
        boolean over;

        Game(Room room, int slot, Player red, Player black, int chat) {
            this.room = room;
            this.slot = slot;
            this.players = new Player[] {red, black};
            this.chat = chat;
        }

        List<Conn> all() {
            List<Conn> all = new ArrayList<>(watchers);
            for (Conn c : conns) {
                if (c != null) {
                    all.add(c);
                }
            }
            return all;
        }
    }

    private final class Conn implements Runnable {
        final Socket socket;
        final Server server;
        final InetAddress local;
        Player player;
        Game game;
        int seat;
        byte[] name = new byte[0];
        int chat = -1;
        byte[] chatUser;

        Conn(Socket socket, Server server) {
            this.socket = socket;
            this.server = server;
            this.local = socket.getLocalAddress();
        }

        public void run() {
            try {
                ByteBuffer packet;
                while ((packet = Wire.read(socket.getInputStream())) != null) {
                    handle(this, packet);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                closed(this);
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }

        void send(byte[] packet) {
            try {
                OutputStream out = socket.getOutputStream();
                synchronized (this) {
                    out.write(packet);
                    out.flush();
                }
            } catch (IOException e) {
                // the reader sees the close
            }
        }
    }
}
