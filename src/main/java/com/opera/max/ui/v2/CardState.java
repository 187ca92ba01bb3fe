/*
 * Three states a card can show: fetching data, no usage, or usage.
 */
package com.opera.max.ui.v2;

enum CardState {
	FETCHING_DATA, 
	NO_DATA_USAGE, 
	DISPLAY_USAGE	
}
