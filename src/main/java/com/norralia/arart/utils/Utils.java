/*
 * Small static helpers for random numbers, the current time, null-aware string equality,
 * centre-cropping a bitmap to a square and fading a view's alpha.
 */
package com.norralia.arart.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.Calendar;

public class Utils
{
  public static int random(int n){return random(n,0);}
  public static int random(int n,int digit) //0<=x<n
  {
    // The product lies in [0, 1000+digit) and the remainder in [0, n); with n 6, a draw of 0.5
    // gives 500 % 6 = 2, and n 0 gives NaN, which casts to 0.
    return (int)((Math.random()*(1000L+digit))%n);
  }

  public static long now()
  {
    Calendar c=Calendar.getInstance();
    // Milliseconds since the epoch.
    return c.getTime().getTime();
  }

  public static boolean equalString(CharSequence s1,CharSequence s2)
  {
    // Compared through toString, so a String and a StringBuilder holding the same characters are
    // equal.
    return ((s1==null && s2==null) || (s1!=null && s2!=null && s1.toString().equals(s2.toString())));
  }

  public static Bitmap cropBitmap(Bitmap bitmap)
  {
    int w,h;
    w=bitmap.getWidth();
    h=bitmap.getHeight();
    if(h<=w)
    {
      // A 400x300 bitmap gives a 300x300 square starting at x 50.
      return Bitmap.createBitmap(bitmap,w/2-h/2,0,h,h);
    }
    return Bitmap.createBitmap(bitmap,0,h/2-w/2,w,w);
  }

  public static void setAlpha(View view,float alpha){setAlpha(view,alpha,200,null);}
  public static void setAlpha(final View v,final float toAlpha,long duration,final Runnable completed)
  {
    AlphaAnimation alphaAnimation=new AlphaAnimation(v.getAlpha(),toAlpha);
    alphaAnimation.setDuration(duration);
    alphaAnimation.setFillEnabled(true);
    alphaAnimation.setFillAfter(true);
    alphaAnimation.setAnimationListener(new Animation.AnimationListener()
      {
        public void onAnimationStart(Animation animation){}
        public void onAnimationRepeat(Animation animation){}
        public void onAnimationEnd(Animation animation)
        {
          // Setting the real alpha keeps the value once the animation is cleared.
          v.setAlpha(toAlpha);
          if(completed!=null) completed.run();
        }
      });
    v.startAnimation(alphaAnimation);
  }
}
