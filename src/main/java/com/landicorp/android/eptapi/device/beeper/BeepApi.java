/*
 * Plays a tone at a given rate for a given number of milliseconds. beep starts the audio, a worker
 * thread calls play in a loop while isPlaySound is true, and a Timer task clears the flag and
 * stops the audio after the delay. Any earlier timer and task are cancelled first. A time of 0
 * stops the sound at once, and distory stops it immediately.
 */
package com.landicorp.android.eptapi.device.beeper;

import java.util.Timer;
import java.util.TimerTask;

public class BeepApi {
  private Timer timer;
  private TimerTask task;
  AudioBeeper audio = new AudioBeeper();
  volatile boolean isPlaySound;
  private Thread thread;

  public void beep(int rate,final long time) {
    if(time == 0L){
      isPlaySound=false;
      audio.stop();
      return;
    }
    audio.start(rate);
    thread=new Thread(new Runnable() {
      @Override
      public void run() {
        while(isPlaySound){
          audio.play();
        }
      }
    });
    if(timer!=null){
      timer.cancel();
      timer=null;
    }
    if(task!=null){
      task.cancel();
      task=null;
    }
    timer =new Timer();
    task=new TimerTask() {
      @Override
      public void run() {
        isPlaySound=false;
        audio.stop();
      }
    };
    // Set before the thread starts so its loop does not exit on the first check.
    isPlaySound=true;
    thread.start();
    timer.schedule(task,time);
  }

  public void beep(final long time) {
    beep(720, time);
  }

  public void distory(){
    if(timer!=null){
      timer.cancel();
      timer=null;
    }
    isPlaySound=false;
    audio.stop();
  }

}
