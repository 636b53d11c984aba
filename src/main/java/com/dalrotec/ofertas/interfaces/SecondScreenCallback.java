/*
 * Callback for saving the terminal and second-screen addresses, power on and off values, logos,
 * and an address with its st value.
 */
package com.dalrotec.ofertas.interfaces;

public interface SecondScreenCallback {
    void updateIpTPV(String ip);
    void savePowerOnOff(int powerOn,int powerOff);
    void updateIpSecondScreen(String ipSecondScreen);
    void updateLogosGG(String secondScreenGG);
    void saveIp(String ip, String st);
}
