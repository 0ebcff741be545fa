/* Stand-in for the root shell library on the rooted phone: builds the root shell f. */
package b.a.a;

public class d_2 {

    public d_2 a() {
        return this;
    }

    public d_2 a(boolean value) {
        return this;
    }

    public d_2 b(boolean value) {
        return this;
    }

    public f b() {
        return new f();
    }
}
