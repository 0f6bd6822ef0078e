package androidx.databinding;

/** DataBindingUtil instantiates androidx.databinding.DataBinderMapperImpl; normally generated. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new jp.co.obnoto.mangapark.AppDataBinderMapper());
    }
}
