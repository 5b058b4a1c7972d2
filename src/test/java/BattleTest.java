import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest extends Phone {
    static byte[] record(int own, int other, int type, int... rest) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(own); out.writeInt(other); out.writeByte(type);
        if (type == 1) { for (int i = 0; i < 5; i++) out.writeInt(rest[i]); out.writeBoolean(false); }
        for (int i = 0; i < 10; i++) out.writeInt(-1);
        return bytes.toByteArray();
    }

    @BeforeClass
    public static void up() throws Exception {
        start();
    }

    @Test
    public void explore() throws Exception {
        registerAndLogIn("ALPHA");
        post("BRAVO", 70, "mob", "", "nws", "0");
        post("BRAVO", 15);
        key(SELECT);
        waitFor("player list", () -> screenId() == 51 && GameCanvas.menuItems != null && GameCanvas.menuItems.length == 1, 10000);
        assertEquals("BRAVO", GameCanvas.menuItems[0]);
        key(SELECT);
        waitFor("player menu", () -> screenId() == 37, 5000);
        key(SELECT);
        waitFor("invite sent", () -> screenId() == 38, 5000);
        Thread.sleep(1000);
        DataInputStream in = post("BRAVO", 51, "stm", "", "gid", "0");
        assertTrue(in.readBoolean()); in.readInt(); int n = in.readInt();
        for (int i = 0; i < n; i++) { in.readInt(); in.readUTF(); in.readUTF(); in.readUTF(); }
        assertFalse(in.readBoolean());
        assertEquals(1, in.readInt());
        assertEquals(10, in.readByte()); in.readInt(); assertEquals("ALPHA", in.readUTF());
        String invite = in.readUTF();
        in = post("BRAVO", 54, "gid", invite);
        assertTrue(in.readBoolean());
        waitFor("battle", () -> screen() instanceof BattleCanvas, 30000);
        BattleCanvas b = BattleCanvas.instance;
        waitFor("menu", () -> b.mode == 10 && b.state == 14, 15000);
        System.out.println("IN BATTLE " + BattleCanvas.localUnit.cellX + "," + BattleCanvas.localUnit.cellY + " angle " + BattleCanvas.localUnit.strength);
        key(SELECT);
        waitFor("fire mode", () -> b.state == 15, 5000);
        waitFor("full power", () -> BattleCanvas.localUnit.rank == 100, 10000);
        key(SELECT);
        long t = System.currentTimeMillis();
        waitFor("hit", () -> b.hit, 15000);
        System.out.println("hit " + b.damageDealt + " crit " + b.criticalHit + " opp health " + BattleCanvas.opponent.health + " after " + (System.currentTimeMillis()-t));
        waitFor("second action", () -> b.state == 14 && b.actionIndex == 1, 15000);
        key(SELECT);
        waitFor("fire mode", () -> b.state == 15, 5000);
        key(UP);
        assertEquals(2, BattleCanvas.localUnit.kind);
        waitFor("power", () -> BattleCanvas.localUnit.rank == 50, 10000);
        key(SELECT);
        waitFor("turn sent", () -> b.mode == 30, 20000);
        System.out.println("markers " + java.util.Arrays.toString(BattleCanvas.moveMarkers) + " slots " + java.util.Arrays.toString(Turret.slotCounts));
        in = post("BRAVO", 2, "gid", "0", "tnn", "0");
        assertTrue(in.readBoolean());
        byte[] r1 = new byte[in.readInt()]; in.readFully(r1);
        byte[] r2 = new byte[in.readInt()]; in.readFully(r2);
        DataInputStream rec = new DataInputStream(new java.io.ByteArrayInputStream(r1));
        System.out.println("rec1 health " + rec.readInt() + " " + rec.readInt() + " type " + rec.readByte());
        post("BRAVO", 1, "gid", "0", "tnn", "0", "mv1", GameCanvas.toHex(record(1000, 1175, 1, 1, 100, 225, 325, 0)), "mv2", GameCanvas.toHex(record(1000, 1175, 2)));
        t = System.currentTimeMillis();
        waitFor("replay", () -> b.mode == 40, 10000);
        waitFor("damage taken", () -> b.state == 44, 20000);
        System.out.println("took " + b.damageTaken + " health " + BattleCanvas.localUnit.health);
        waitFor("own turn", () -> b.mode == 10 && b.state == 14, 30000);
        System.out.println("replayed in " + (System.currentTimeMillis()-t));
        key(DOWN); key(DOWN);
        key(SELECT);
        waitFor("confirm", () -> b.state == 26, 5000);
        key(UP);
        key(SELECT);
        waitFor("game over", () -> b.mode == 60 && BattleCanvas.awaitingKey, 20000);
        System.out.println("result " + b.resultCode + " line " + b.messageLine1);
        key(SELECT);
        waitFor("results", () -> screenId() == 41, 10000);
        System.out.println("time " + GameCanvas.title + " losses " + GameCanvas.cursorY);
    }
}
