/*
 * Turns a list of profile tags into Epoxy rows, with a divider after each tag row; a null list
 * builds nothing.
 */
package jp.co.obnoto.mangapark.ui.setting.registration.profile

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.DividerModel
import jp.co.obnoto.mangapark.ProfileTagModel
import jp.co.obnoto.mangapark.data.model.profile.registration.tag.ProfileTag

class RegistrationProfileTagController : TypedEpoxyController<List<ProfileTag>>(){
    override fun buildModels(items: List<ProfileTag>?) {
        items?.forEach {
            ProfileTagModel()
                .id("profile_tag",it.tag.id.toLong())
                .profileTag(it)
                .addTo(this)

            // The divider id is the count of models built so far, for example 1 after the first
            // tag and 3 after the second.
            DividerModel().id(modelCountBuiltSoFar).addTo(this)
        }
    }
}
