/**
 * A task that talks to the score server, with the state of its request.
 */
public abstract class NetworkTask {
    public int state;
}
