/*
 * Holds a card's numeric id and EPC id, with no accessors.
 */
package com.elrerel.rfid.controller;

public class RFIDCard
{
    private int id;
    private String epcId;
}
