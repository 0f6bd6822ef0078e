/*
 * Holds the view-model map and the factory that reads it. Area modules add providers with @IntoMap
 * and @ViewModelKey, and @Multibinds declares the map so it exists even when no module adds to it.
 * ViewModelFactory is bound as ViewModelProvider.Factory.
 */
package jp.co.obnoto.mangapark.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Binds
import dagger.MapKey
import dagger.Module
import dagger.multibindings.Multibinds
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.reflect.KClass

/**
 * Dagger turns the KClass given here into the Class key that the factory's map uses.
 */
@MapKey
@Target(AnnotationTarget.FUNCTION)
annotation class ViewModelKey(val value: KClass<out ViewModel>)

/** Makes each ViewModel from the providers the area modules put in the map. */
@Singleton
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    /**
     * Lookup is by exact class, so asking for a supertype of a bound view model throws. Each get()
     * runs the unscoped provider and builds a new instance. The unchecked cast holds only because
     * each key names the class its provider returns.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val creator = creators[modelClass] ?: throw IllegalArgumentException("no ViewModel bound for $modelClass")
        @Suppress("UNCHECKED_CAST")
        return creator.get() as T
    }
}

@Module
abstract class ViewModelModule {
    @Binds
    abstract fun factory(factory: ViewModelFactory): ViewModelProvider.Factory

    @Multibinds
    abstract fun viewModels(): Map<Class<out ViewModel>, ViewModel>
}
