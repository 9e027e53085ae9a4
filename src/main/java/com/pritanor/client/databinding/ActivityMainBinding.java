/*
 * Stands in for the view-binding class that Android's build generates from layout activity_main.
 * MainActivity only declares a field of it; nothing inflates it or calls a member, so it has none.
 */
package com.pritanor.client.databinding;

public final class ActivityMainBinding {
}
