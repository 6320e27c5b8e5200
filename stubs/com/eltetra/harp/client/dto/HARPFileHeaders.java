// Stands in for the TD client library (com.eltetra.harp.client): the headers of an existing TD file;
// callers only test it for null.
package com.eltetra.harp.client.dto;

public class HARPFileHeaders {
}
