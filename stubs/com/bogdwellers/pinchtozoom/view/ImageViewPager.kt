// Stand-in for the pinchtozoom library, which no registry serves: a view pager for image pages.
package com.bogdwellers.pinchtozoom.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class ImageViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
