/* Stand-in for the root shell library on the rooted phone: receives a finished command's output. */
package b.a.a;

import java.util.List;

public interface h {
    void a(int commandCode, int exitCode, List<String> output);
}
