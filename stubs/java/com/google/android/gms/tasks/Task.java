// Stand-in for Play services' Task, which can't be had here: the stand-in push service's answers
// are ready at once, so a listener is called as soon as it is added.
package com.google.android.gms.tasks;

public class Task<T> {
  private final T result;

  private Task(T result) {
    this.result = result;
  }

  public static <T> Task<T> done(T result) {
    return new Task<>(result);
  }

  /**
   * Always true here; Play services reports failed tasks.
   */
  public boolean isSuccessful() {
    return true;
  }

  public T getResult() {
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }
}
