package fr.raldario.thuit.activities;

/**
 * Receives the end of the image compression task of {@link FilterActivity}.
 */
public interface ImageProcessingCompleted {

    /**
     * The compressed picture is written. Called on the UI thread.
     */
    void onTaskCompleted();

    /**
     * The task saw it was cancelled and stopped. Called from the task's worker thread, so that a
     * new task can be started with the current filter, scale and crop.
     */
    void onTaskCanceled();
}
