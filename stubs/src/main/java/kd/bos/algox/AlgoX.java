// Stand-in for the Kingdee Cosmic platform's AlgoX: opens job sessions, run in this process.
package kd.bos.algox;

public class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name, String description) {
        return new JobSession(name, description);
    }
}
