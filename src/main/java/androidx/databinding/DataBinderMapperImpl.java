package androidx.databinding;

/**
 * The mapper DataBindingUtil looks up: it hands the app's layouts to the app's own mapper
 * (com.sybedor.miravik.DataBinderMapperImpl), which brings in the library mappers it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.sybedor.miravik.DataBinderMapperImpl());
  }
}
