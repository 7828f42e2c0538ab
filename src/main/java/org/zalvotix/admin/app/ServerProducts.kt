package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Which products a server carries, and what each of them runs. */
object ServerProducts {
    /** The mark for [products], in [Product] declaration order. */
    fun markFor(products: List<Product>): Mark {
        // Filtering Product.values() fixes the order and drops duplicates in products.
        val one = Product.values().filter { it in products }
        return when {
            one.isEmpty() -> Mark.Generic
            one.size == 1 -> Mark.One(one[0])
            else -> Mark.Split(one)
        }
    }

    /**
     * Version and update state of each product [s] has a role for, as last observed.
     */
    fun productsOf(c: org.zalvotix.admin.app.Controller, s: Server): List<ProductInfo> {
        // Only a result equal to true keeps a product.
        return Product.values().filter { p -> Roles.has(s, p) == true }.map { p ->
            when (p) {
                Product.ZALVOTIX -> {
                    val d = c.health.doc(s)
                    // The paired record's update flag wins; the health doc's coreUpdate is used
                    // only when that is null.
                    ProductInfo(
                        p,
                        s.paired?.version,
                        s.paired?.updateAvailable ?: d?.coreUpdate,
                    )
                }
                // Without a backup doc the product is still listed, with version and update state
                // unknown.
                Product.BACKUP -> c.backupServers.doc(s)
                    ?.let { ProductInfo(p, it.version, it.updateAvailable) }
                    ?: ProductInfo(p, null, null)
                // No version or update state is read for LibrePost.
                Product.LIBREPOST -> ProductInfo(p, null, null)
            }
        }
    }

    sealed class Mark {
        /** No known product. */
        object Generic : Mark()
        class One(val product: Product) : Mark()
        /** More than one product. */
        class Split(val products: List<Product>) : Mark()
    }
}
