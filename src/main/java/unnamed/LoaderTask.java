/*
 * Runs one background load step on its owner, then marks loading idle and drops the owner.
 */
package unnamed;

public class LoaderTask implements Runnable {
    private SceneManager owner;

    public LoaderTask(SceneManager owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.runLoadStep();
        SceneManager.reset();
        this.owner = null;
    }
}
