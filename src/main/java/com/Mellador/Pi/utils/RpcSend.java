/*
 * Posts an RPC command with int, string and float parameter arrays over plain HTTP to port 9030 of
 * the given IP, tagged with the context.
 */
package com.Mellador.Pi.utils;

import android.content.Context;

import com.deng.netlibrary.netLib.ZyNetHttps;

public class RpcSend {
   public static void postRpc(String ip, Context context,String command,int length,int[] param_int,String[] param_string,float[] param_float){
       String s = "http://";
       String url =
               s+ip+":9030/";
       ZyNetHttps.getInstances().newBuilder(url,command)
               .tag(context).type(length).params_array(param_int,param_string,param_float).RPC();
   }

}
