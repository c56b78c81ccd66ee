// The view accessor that GalleryFragment imports for its layout gallery_fragment, written by hand
// in the package the Kotlin Android Extensions plugin would have generated it in.
package kotlinx.android.synthetic.main.gallery_fragment

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import com.kk.footballwalls.R

val Fragment.gallery_recycler: RecyclerView
    get() = view!!.findViewById(R.id.gallery_recycler)
