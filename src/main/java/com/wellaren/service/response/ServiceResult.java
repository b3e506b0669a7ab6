/*
 * A plain holder; callers read its public fields after the call returns, and data stays null
 * unless success is true.
 */
package com.wellaren.service.response;

/**
 * The outcome of a call to a service: its data on success, else the service's message.
 */
public class ServiceResult<T> {
    public boolean success;
    public T data;
    public String message;
}
