/*
 * Main activity, which passes its own class to WrapperActivity.
 */
package com.pelritro.vibrance

import com.pelritro.wrapper.WrapperActivity

class MainActivity : WrapperActivity(MainActivity::class)
