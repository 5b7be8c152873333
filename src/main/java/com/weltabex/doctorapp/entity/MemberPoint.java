/*
 * An empty class with no fields or methods, so its instances carry no data.
 */
package com.weltabex.doctorapp.entity;

public class MemberPoint {
}
