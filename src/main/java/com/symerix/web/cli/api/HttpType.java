/*
 * Names four HTTP request methods: GET, POST, PUT and DELETE.
 */
package com.symerix.web.cli.api;

public enum HttpType {
	GET,
	POST,
	PUT,
	DELETE
}
