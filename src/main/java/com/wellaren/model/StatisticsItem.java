/*
 * A label and value pair of plain strings, with no behaviour.
 */
package com.wellaren.model;

public class StatisticsItem {
    public String label;
    public String value;
}
