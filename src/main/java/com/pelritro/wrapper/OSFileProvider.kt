/*
 * Inherits all file-sharing behaviour unchanged from androidx FileProvider, under its own class
 * name.
 */
package com.pelritro.wrapper

import androidx.core.content.FileProvider

class OSFileProvider : FileProvider()
