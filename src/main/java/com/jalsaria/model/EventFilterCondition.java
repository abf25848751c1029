package com.jalsaria.model;

/**
 * What the event filter keeps: channels, a time range and an event type.
 */
public class EventFilterCondition
{
}
