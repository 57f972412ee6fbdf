/*
 * Holds a Wi-Fi network name and password as two public mutable fields.
 */
package com.Mellador.Pi;

public class ConnectWifiInfo {
  public ConnectWifiInfo(String wifiName, String password) {
    this.wifiName = wifiName;
    this.password = password;
  }

  public String wifiName;
  public String password;
}
