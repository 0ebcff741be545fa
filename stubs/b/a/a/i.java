/*
 * Stand-in for the root shell library on the rooted phone: the root check. This machine plays a
 * rooted phone, so root is there when the shell runs as uid 0; a test may set denied to play a
 * phone without root.
 */
package b.a.a;

import java.util.List;

public class i {

    public static volatile boolean denied;

    public static boolean a() {
        if (denied) {
            return false;
        }
        List<String> id = f.run("id -u");
        return id.size() > 0 && "0".equals(id.get(0).trim());
    }
}
