// Stand-in for the platform's transactions: the stand-in store has none, a handle only marks rollback.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
