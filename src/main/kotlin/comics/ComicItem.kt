package comics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.co.obnoto.mangapark.data.model.TitleIndex
import theme.AppColors

/**
 * A comic row of the store's lists: a plain
 * placeholder thumbnail (no art is fetched), the name, the offer and the author; a tap gives the title's id.
 */
@Composable
fun ComicItem(model: TitleIndex, onClickComics: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClickComics(model.id) }
            .background(AppColors.background)
            .padding(12.dp)
    ) {
        Column(modifier = Modifier.height(72.dp).aspectRatio(0.7f).background(Color(0xFF90A4AE))) {}
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(text = model.name, color = AppColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (model.pr.isNotEmpty()) Text(text = model.pr, color = AppColors.accent, fontSize = 13.sp)
            Text(text = model.author, color = AppColors.textTertiary, fontSize = 12.sp)
        }
    }
}
