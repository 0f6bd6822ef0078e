/*
 * Saves the comic purchase help setting in viewModelScope. A true argument stores false through
 * the use case, and a false argument stores nothing.
 */
package jp.co.obnoto.mangapark.ui.dialog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import usecase.SaveShouldShowComicPurchaseHelpFlagUseCase
import kotlinx.coroutines.launch

class ComicsPurchaseHelpViewModel(
    private val saveShouldShowComicPurchaseHelpFlagUseCase: SaveShouldShowComicPurchaseHelpFlagUseCase,
) : ViewModel() {

    fun saveShouldShowHelpFlag(flag: Boolean) {
        viewModelScope.launch {
            if (flag) {
                saveShouldShowComicPurchaseHelpFlagUseCase(false)
            }
        }
    }
}
