package com.ralreria.Naff;

/**
 * A request waiting for a service connection. The screens only hold and clear one; they make none.
 */
public class ServiceRequest {
}
