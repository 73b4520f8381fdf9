/*
 * Plays Chinese chess between two logged-in emulated handsets from Lab.game, moving through the
 * board cursor and reading each board by reflection. Each board is drawn from its own player's
 * side, so square (x, y) on one board is (8-x, 9-y) on the other. The tests cover moves and
 * captures, timeout, the consent dialogs for take-back, draw, new game and colour swap, resigning,
 * settings, leaving mid-game, and a spectator who joins late.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import harness.Lab;
import harness.Phone;

/** A game of Chinese chess between two handsets, and a third watching. */
public class GameTest {
    @Rule
    public Lab lab = new Lab();

    /** The handset's board, whatever screen shows. */
    static final String BOARD = "pub.Util.world.roomController.gameCanvas.";

    /**
     * A cell reads "-" when empty, else its type number as text, numbered 1 chariot to 7 soldier
     * as in PieceTest.
     */
    static String piece(Phone phone, int x, int y) {
        Object type = phone.get(BOARD + "boardPanel.grid." + x + "." + y);
        return type == null ? "-" : String.valueOf(phone.get(BOARD + "boardPanel.grid." + x + "." + y + ".type"));
    }

    @Test
    public void gameStartOpensBothBoardsWithNamesClocksAndPoints() throws Exception {
        Phone[] p = lab.game();
        // Each handset lists its own player first, so players.0 is alice on red's board and bob on
        // black's.
        assertEquals("alice", p[0].get(BOARD + "players.0.playerName"));
        assertEquals("bob", p[0].get(BOARD + "players.1.playerName"));
        assertEquals("bob", p[1].get(BOARD + "players.0.playerName"));
        assertEquals(600, p[1].get(BOARD + "players.1.timeRemaining"));
        assertEquals(0, p[0].get(BOARD + "players.0.points"));
        // Red moves first; on black's board players.0 is bob, still waiting.
        assertEquals(true, p[0].get(BOARD + "players.0.myTurn"));
        assertEquals(false, p[1].get(BOARD + "players.0.myTurn"));
    }

    @Test
    public void movesTravelCapturesRemoveAndTakingTheGeneralEndsTheGame() throws Exception {
        Phone[] p = lab.game();
        Phone red = p[0], black = p[1];
        // A horse cannot step one square straight, so the move is refused: the turn stays with red
        // and the horse, type 2, stays at (1,9).
        Lab.move(red, 1, 9, 1, 8);
        assertEquals(true, red.get(BOARD + "players.0.myTurn"));
        assertEquals("2", piece(red, 1, 9));
        Lab.move(red, 1, 7, 4, 7);
        // Red's cannon went to (4,7); black sees it at (8-4, 9-7) = (4,2), type 6.
        Lab.await(black, BOARD + "boardPanel.grid.4.2.type", 6);
        Lab.move(black, 7, 9, 6, 7);
        // Black's horse at (6,7) shows on red's board at (8-6, 9-7) = (2,2).
        Lab.await(red, BOARD + "boardPanel.grid.2.2.type", 2);
        Lab.move(red, 4, 7, 4, 3);
        // Side 1 is the opponent as seen from that board, so red's cannon at (4,3) appears on
        // black's board at (4,6) as side 1.
        Lab.await(black, BOARD + "boardPanel.grid.4.6.side", 1);
        assertEquals("6", piece(black, 4, 6));
        // Black's horse on (4,8) shows on red's board at (4,1), the single screen that lets red's
        // cannon on (4,3) capture the general on (4,0).
        Lab.move(black, 6, 7, 4, 8);
        Lab.move(red, 4, 3, 4, 0);
        String result = red.await("黑方[bob]输了!");
        // The winner's points become 1.
        assertTrue(result, result.contains("红方[alice]: 1"));
        black.await("您输了!");
    }

    @Test
    public void movesRepeatedOverAndOverGoOn() throws Exception {
        Phone[] p = lab.game();
        // Both column-1 horses hop out and back in turn, fourteen moves in all: i % 4 < 2 sends
        // them out on i = 0, 1, 4, 5 and so on and back on 2, 3, 6, 7, so after i = 12 and 13 both
        // stand out on (2,7).
        for (int i = 0; i < 14; i++) {
            // Each move waits until the earlier ones are in the mover's history, keeping the
            // fourteen moves in order.
            Lab.await(p[i % 2], BOARD + "boardPanel.moveHistory.size()", i);
            if (i % 4 < 2) {
                Lab.move(p[i % 2], 1, 9, 2, 7);
            } else {
                Lab.move(p[i % 2], 2, 7, 1, 9);
            }
        }
        // Black's horse at (2,7) shows on red's board at (6,2), so play went on through the
        // repeated positions.
        Lab.await(p[0], BOARD + "boardPanel.grid.6.2.type", 2);
        Lab.await(p[1], BOARD + "boardPanel.grid.2.7.type", 2);
    }

    @Test
    public void runningOutOfTimeLoses() throws Exception {
        Phone[] p = lab.game();
        // Cutting red's remaining time from the starting 600 to 2 makes the timeout come almost at
        // once.
        p[0].set(BOARD + "players.0.timeRemaining", 2);
        p[0].await("由于超时,您输了!");
        p[1].await("红方[alice]输了!");
    }

    @Test
    public void takeBackDrawAndNewGameWithTheOpponentsConsent() throws Exception {
        Phone[] p = lab.game();
        Phone red = p[0], black = p[1];
        Lab.move(red, 1, 7, 4, 7);
        Lab.await(black, BOARD + "boardPanel.grid.4.2.type", 6);
        // Upper column entry 1 asks to take back a move, which black must agree to.
        Lab.gameMenu(red, true, 1);
        red.await("您要悔棋吗?");
        red.command("确定");
        black.await("对方请求悔棋!");
        black.command("同意");
        red.await("对方同意悔棋!");
        // After the take-back, black's (4,2) is empty again and red's cannon is back at (1,7).
        Lab.await(black, BOARD + "boardPanel.grid.4.2", null);
        assertEquals("6", piece(red, 1, 7));

        // Dismisses the agreement message before red moves again.
        red.command("确定");
        Lab.move(red, 1, 7, 4, 7);
        Lab.move(black, 7, 9, 6, 7);
        Lab.await(red, BOARD + "players.0.myTurn", true);
        // Upper entry 0 asks for a new game; once both agree, the pieces are back on their
        // starting squares.
        Lab.gameMenu(red, true, 0);
        red.await("您要重新开始一盘棋?");
        red.command("确定");
        black.await("对方请求开始新棋局!您同意吗?");
        black.command("同意");
        red.await("双方重新开始本盘游戏!");
        black.await("双方重新开始本盘游戏!");
        red.command("返    回");
        black.command("返    回");
        assertEquals("6", piece(red, 1, 7));
        assertEquals("2", piece(black, 7, 9));

        Lab.move(red, 1, 7, 4, 7);
        Lab.move(black, 7, 9, 6, 7);
        Lab.await(red, BOARD + "players.0.myTurn", true);
        // Upper entry 3 asks for a draw; once accepted, play stops on both handsets.
        Lab.gameMenu(red, true, 3);
        red.await("您要和棋吗?");
        red.command("确定");
        black.await("对方请求和棋!您同意吗?");
        black.command("同意");
        red.await("对方同意和棋!");
        Lab.await(red, BOARD + "logic.gamePlaying", false);
        assertEquals(false, black.get(BOARD + "logic.gamePlaying"));
    }

    @Test
    public void swapColoursBeforeTheFirstMove() throws Exception {
        Phone[] p = lab.game();
        // Upper entry 4 swaps colours, tried before any move; afterwards each handset's own player
        // has the other colour index.
        Lab.gameMenu(p[0], true, 4);
        p[0].await("您要交换颜色吗?");
        p[0].command("确定");
        p[1].await("对方请求交换颜色!您同意吗?");
        p[1].command("同意");
        p[0].await("对方同意交换颜色!");
        assertEquals(1, p[0].get(BOARD + "players.0.colorIndex"));
        assertEquals(0, p[1].get(BOARD + "players.0.colorIndex"));
    }

    @Test
    public void givingUpEndsTheGameForBoth() throws Exception {
        Phone[] p = lab.game();
        Lab.move(p[0], 1, 7, 4, 7);
        Lab.await(p[1], BOARD + "players.0.myTurn", true);
        // Upper entry 2 resigns, tried after red's first move.
        Lab.gameMenu(p[0], true, 2);
        p[0].await("您真的认输了?");
        p[0].command("确定");
        p[0].await("您输了!");
        p[1].await("红方[alice]输了!");
    }

    @Test
    public void gameMenuInfoSettingsRulesAndLeave() throws Exception {
        Phone[] p = lab.game();
        Phone red = p[0];
        // Bottom row: 0 leave, 1 settings, 2 user info, 4 help; upper entry 6 also shows user
        // info.
        Lab.gameMenu(red, false, 2);
        String info = red.await("用户信息");
        assertTrue(info, info.contains("自己:alice") && info.contains("用户:bob"));
        red.command("返    回");
        Lab.gameMenu(red, true, 6);
        assertTrue(red.await("用户信息").contains("用户:bob"));
        red.command("返    回");
        Lab.gameMenu(red, false, 4);
        assertTrue(red.await("帮助").contains("游戏规则"));
        red.command("返    回");
        Lab.gameMenu(red, false, 1);
        red.await("设置");
        red.check("", "声音提示开", false);
        red.check("", "禁用聊天室", true);
        red.command("确定");
        // The settings are read from static fields, so confirming the dialog applies them at once.
        assertEquals(false, red.get("pub.SettingsStore.soundEnabled"));
        assertEquals(false, red.get("pub.Util.session.chatEnabled"));

        Lab.move(red, 1, 7, 4, 7);
        Lab.await(p[1], BOARD + "players.0.myTurn", true);
        // Leaving mid-game asks to accept a penalty; the opponent is told, returned to the lobby
        // and left without a seat (slot -1).
        Lab.gameMenu(red, false, 0);
        red.await("你愿意逃跑并被扣分吗");
        red.command("确定");
        red.await("RoomCanvas");
        p[1].await("[alice]已经退出该游戏");
        p[1].command("确定");
        p[1].await("RoomCanvas");
        Lab.await(p[1], "screen.client.localPlayer.slot", -1);
    }

    @Test
    public void aSpectatorSeesTheMovesMadeBeforeItJoinedAndThoseAfterButNoRefusedDraw() throws Exception {
        Phone[] p = lab.game();
        Lab.move(p[0], 1, 7, 4, 7);
        Lab.move(p[1], 7, 9, 6, 7);
        // carol joins after one move each, so her board has to be filled from the move history.
        Phone carol = lab.login("carol");
        Lab.focusSeat(carol, 0, 0);
        Lab.popup(carol, "旁观游戏");
        carol.await("双方装入棋谱!");
        carol.command("返    回");
        carol.await("BoardCanvas");
        // On carol's board red is below: red's cannon at (4,7) and black's horse at (2,2), as red
        // sees them, with (1,7) empty.
        Lab.await(carol, BOARD + "boardPanel.grid.4.7.type", 6);
        Lab.await(carol, BOARD + "boardPanel.grid.2.2.type", 2);
        assertEquals("-", piece(carol, 1, 7));
        // A move made after carol joined reaches her board too.
        Lab.move(p[0], 4, 7, 4, 3);
        Lab.await(carol, BOARD + "boardPanel.grid.4.3.type", 6);
        assertEquals("-", piece(carol, 4, 7));

        Lab.move(p[1], 1, 9, 2, 7);
        Lab.await(p[0], BOARD + "players.0.myTurn", true);
        Lab.gameMenu(p[0], true, 3);
        p[0].await("您要和棋吗?");
        p[0].command("确定");
        p[1].await("对方请求和棋!您同意吗?");
        // The refused draw leaves carol on the board screen, still receiving the next moves.
        p[1].command("不同意");
        p[0].await("对方不同意和棋!");
        p[0].command("确定");
        Lab.move(p[0], 1, 9, 2, 7);
        Lab.await(p[1], BOARD + "boardPanel.grid.6.2.type", 2);
        Lab.await(carol, BOARD + "boardPanel.grid.2.7.type", 2);
        assertEquals("BoardCanvas", carol.screen());
    }
}
