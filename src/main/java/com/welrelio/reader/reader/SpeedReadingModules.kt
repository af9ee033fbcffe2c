/*
 * Koin modules that wire the reader's dependencies: presenters, the data source and the purchase
 * delegate are rebuilt on each request, while the router, parser, resource wrapper and database
 * are shared singletons. A SecretKey is assembled from the ByteArray factory using ALGORITHM.
 */
package com.welrelio.reader.reader

import com.welrelio.reader.reader.money.controllers.InAppBillingClient
import com.welrelio.reader.reader.presentation.BookPurchasedDelegate
import com.welrelio.reader.reader.presentation.PromoEntryPresenter
import com.welrelio.reader.reader.presentation.PromoPresenter
import com.welrelio.reader.reader.presentation.ReadingPresenter
import com.welrelio.reader.reader.presentation.navigation.Router
import com.welrelio.reader.reader.presentation.navigation.RouterImpl
import com.welrelio.reader.reader.repositories.PromoBookDataSource
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.getAppContext
import com.welrelio.reader.reader.ui.reading.reading.helpers.BookParser
import com.welrelio.reader.reader.util.RawResourceWrapper
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import ninja.sakib.pultusorm.core.PultusORM
import org.koin.dsl.module.module

val appModule = module {

    single<Router> { RouterImpl(get()) }

    factory { PromoPresenter(get(), get(), get()) }

    factory { PromoEntryPresenter(get(), get()) }

    factory { ReadingPresenter(get(), get()) }

    factory { PromoBookDataSource(get()) }

    // байты, из которых ниже собирается SecretKey
    factory {
        PEPPER
    }
    factory<SecretKey> {
        // get<ByteArray>() resolves the byte factory above, so the key is rebuilt on each
        // injection.
        SecretKeySpec(get<ByteArray>(), ALGORITHM)
    }

    single {
        // Takes the same ALGORITHM as the key spec, so both stay aligned.
        RawResourceWrapper(ALGORITHM)
    }
    single {
        BookParser(get(), get())
    }

    single<PultusORM> {
        // Requires App.instance to be initialized before first resolution.
        App.instance.dbInstance
    }
    factory {
        BookPurchasedDelegate(get(), get())
    }
}

val billingModule = module {
    // Constructed when the module block runs, not lazily; single hands out this same instance.
    val client =
        InAppBillingClient(getAppContext())
    single { client }
}



private const val ALGORITHM = "RC4"
private val PEPPER =
    "PEPPER_PLACEHOLDER".toByteArray()
