/*
 * Returns the activity's default view model factory whenever it is invoked, for use as a factory
 * provider.
 */
package com.zalsaren.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
