/*
 * Lists the eight HTTP request methods as enum constants.
 */
package com.yy.web.request.annotation;

/**
 * HTTP 请求方法
 */
public enum Method {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS, TRACE
}
