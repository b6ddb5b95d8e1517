/*
 * Plays an animated image from a raw resource as a looping Movie drawn on top of a normal
 * ImageView. Only the two-argument constructor, the one used when the view is inflated from XML,
 * reads the resource through streamToBytes and decodes it. The other constructors leave movie
 * null, so onDraw then draws only the ImageView. Each onDraw picks the frame from the time elapsed
 * since the first draw and then invalidates, so frames keep coming.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralrelin.digitokiql.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GifImageView extends ImageView {

  public InputStream bouncerStream;
  public Movie movie;
  public long mMovieStart;

  public GifImageView(Context context) {
    super(context);
  }

  public GifImageView(Context c, AttributeSet attr) {
    super(c, attr);
    setFocusable(true);
    bouncerStream = c.getResources().openRawResource(R.raw.bouncer);

    byte[] array = streamToBytes(bouncerStream);
    movie = Movie.decodeByteArray(array, 0, array.length);

  }

  /**
   * Copies the stream in 1024-byte chunks until read returns -1. It returns null when the stream
   * is empty from the start or when any read throws.
   */
  private byte[] streamToBytes(InputStream is) {
    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
    byte[] buffer = new byte[1024];
    int len;
    try {
      len = is.read(buffer);
      if (len < 0) {
        return null;
      }
      // keep reading until the whole stream has been copied
      while (len >= 0) {
        os.write(buffer, 0, len);
        len = is.read(buffer);
      }
    }catch (Exception e){
      e.printStackTrace();
      return null;
    }
    return os.toByteArray();
  }

  public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    long now = SystemClock.uptimeMillis();

    // First time draw procedure
    if (mMovieStart == 0) {
      mMovieStart = now;
    }

    if (movie != null) {
      int duration = movie.duration();

      // A zero duration is replaced by 3000 ms so that the modulo below never divides by zero.
      if (duration == 0) {
        duration = 3000;
      }

      // % is modulus operator. % operator returns remainder of left value
      // when divided by right value for example 3 % 2(=3/2) return 1.
      int relTime = (int) ((now - mMovieStart) % duration);

      // Elapsed time wraps within one loop. With a duration of 1200 ms and 2500 ms since the first
      // draw, relTime is 2500 % 1200 = 100.
      movie.setTime(relTime);

      movie.draw(canvas, getWidth() - 200, getHeight() - 200);
      // Invalidating from inside onDraw requests the next draw, which keeps the animation running
      // while the view is shown.
      this.invalidate();
    }
  }
}
