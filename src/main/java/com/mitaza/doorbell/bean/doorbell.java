/*
 * Empty class with no fields, methods or declared constructor.
 */
package com.mitaza.doorbell.bean;

public class doorbell {

}
