package com.pelritro.wrapper
