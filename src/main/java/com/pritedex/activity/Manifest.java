/*
 * Holds the permission name string C2D_MESSAGE inside a nested permission class.
 */
package com.pritedex.activity;

/**
 * Definition for global values
 */
public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.pritedex.activity.permission.C2D_MESSAGE";
	}

}
