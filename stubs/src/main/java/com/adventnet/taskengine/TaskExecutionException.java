/* Stand-in for the host platform: a task's failure. */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
    public TaskExecutionException(String message) {
        super(message);
    }
}
