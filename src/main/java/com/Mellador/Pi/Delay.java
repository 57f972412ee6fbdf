/*
 * Static helpers that block the calling thread for a fixed 80, 100, 200 or 400 milliseconds.
 */
package com.Mellador.Pi;

 public  class Delay {
    public static void Delay_80() {    //延时
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the stack trace is printed and the method returns
            // normally.
            e.printStackTrace();
        }
    }
    public static void Delay_100() {    //延时
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void Delay_200() {    //延时
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
     public static void Delay_400() {    //延时
         try {
             Thread.sleep(400);
         } catch (InterruptedException e) {
             e.printStackTrace();
         }
     }
}
