/*
 * Switches between two views on a repeating wall-clock cycle while a Test allows it: the first
 * time1 seconds of each cycle show view1, the remaining time2 seconds show view2. test() starts
 * the loop once; each pass reschedules itself on the Handler at the next whole second until
 * shouldAlternate() returns false, which cancels the pending pass, restores view1 and lets test()
 * start again.
 */
package uk.co.galnorio.thermaq;

import android.os.Handler;
import android.view.View;

class ViewAlternator
{
  interface Test
  {
    boolean shouldAlternate();
  }

  private boolean mWarningIsShowing = false;
  private boolean mIsActive = false;

  /**
   * time2 comes before time1 here, matching make. The no-argument Handler binds to the
   * constructing thread's looper, so passes run there.
   */
  private ViewAlternator( int time2, int time1, View view1, View view2, Test test )
  {
    mTime2 = time2;
    mTime1 = time1;
    mTimeCycle = time1 + time2;
    mView1 = view1;
    mView2 = view2;
    mTest = test;
    mHandler = new Handler();
  }
  static ViewAlternator make( int time2, int time1, View view1, View view2, Test test )
  {
    return new ViewAlternator( time2, time1, view1, view2, test );
  }

  private void innerTest()
  {
    if( mTest.shouldAlternate() )
    {
      mIsActive = true;
      long timeMillis = System.currentTimeMillis();
      long timeSeconds = timeMillis / 1000;
      // E.g. time1 3 and time2 2 give a 5-second cycle: seconds 0-2 show view1, 3-4 show view2.
      long secondsInCycle = timeSeconds % mTimeCycle;
      if(      0 <= secondsInCycle && secondsInCycle < mTime1 )
      {
        showView1();
      }
      else
      {
        showView2();
      }
      long nextSecond = 1 + timeSeconds;
      // E.g. at 12345 ms the next pass waits 655 ms, landing on 13000.
      long msToNextEvent = (nextSecond * 1000) - timeMillis;
      mHandler.postDelayed( mTestRunnable, msToNextEvent );
    }
    else
    {
      mHandler.removeCallbacks( mTestRunnable );
      showView1();
      mIsActive = false;
    }
  }

  void test()
  {
    if( !mIsActive )
      innerTest();
  }

  private void showView2()
  {
    show( mView2 );
    hide( mView1 );
    mWarningIsShowing = true;
  }

  private void showView1()
  {
    hide( mView2 );
    show( mView1 );
    mWarningIsShowing = false;
  }

  private void show( View view )
  {
    setViewVisibility( view, View.VISIBLE );
  }

  private void hide( View view )
  {
    setViewVisibility( view, View.INVISIBLE );
  }

  private void setViewVisibility( View view, int visibility )
  {
    if( view != null )
      view.setVisibility( visibility );
  }

  private final Test mTest;
  private final int mTime2;
  private final int mTime1;
  private final int mTimeCycle;
  private final View mView1;
  private final View mView2;

  private final Handler mHandler;
  private Runnable mTestRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      innerTest();
    }
  };
}
