// 宿主平台（kd.bos）的替身：事务，内层加入最外层事务
package kd.bos.db.tx;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required(String tag) {
        TXHandle outer = CURRENT.get();
        TXHandle handle = new TXHandle(outer);
        if (outer == null) {
            CURRENT.set(handle);
        }
        return handle;
    }

    static void end() {
        CURRENT.remove();
    }
}
