package eu.velrarex.nibobee.blue;

/**
 * The Robot starts paused, so sync() does nothing until resume() is called.
 */
public abstract class Robot {
	protected RobotComm	rc;
	protected boolean running = false;
	
	public Robot(RobotComm robotComm) {
		rc = robotComm;
	}
	
	/**
	 * Synchronizes the state with the physical robot using the given RobotComm. Does nothing if the Robot is
	 * currently paused.
	 * @return the result of RobotComm#update(), or false if paused
	 */
	public boolean sync() {
		return running ? rc.update() : false;
	}
	
	/**
	 * These hooks do nothing here, and subclasses may override them.
	 */
	public void reportDynamic(boolean enable) {}

	public void requestStatic() {}

	/**
	 * Instructs the Robot to (re-)enable communication with the physical robot. Resyncing is not performed.
	 */
	public void resume() {
		running = true;
	}
	
	/**
	 * Instructs the Robot to halt communication with the physical robot. This is also the startup condition,
	 * e.g. if no Robot#resume() was called.
	 */
	public void pause() {
		running = false;
	}
}
