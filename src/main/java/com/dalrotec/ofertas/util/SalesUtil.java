package com.dalrotec.ofertas.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrotec.ofertas.bean.Producto;
import com.dalrotec.ofertas.bean.ProductoVentas;
import com.dalrotec.ofertas.ventas.VentasUtilities;

import java.util.LinkedList;
import java.util.List;

/**
 * Ventas NO ModoVentas
 */
public class SalesUtil {

    // Funcion para limpiar la lista de productos antes de ingresarlos a ventas normal de producto
    public static List<ProductoVentas> getCleanList(List<Producto> productos) {
        // Modifies the given Producto instances in place, clearing the offer flags, the associated
        // product and the discount. The same objects are then wrapped, not copies. An empty input
        // gives an empty list.
        final List<ProductoVentas> productoVentasList = new LinkedList<>();

        for (int i = 0; i < productos.size(); i++) {
            ProductoVentas productoVentas = new ProductoVentas();
            Producto producto = productos.get(i);
            producto.setAplicarDescuento(false);
            producto.setHasOffer(false);
            producto.setProductoAsociado(null);
            producto.setDescuento(0.0);
            productoVentas.setProducto(producto);
            productoVentasList.add(productoVentas);
        }
        return productoVentasList;
    }

    // Funcion para verificar si hay conexion de red.
    public static boolean isOnline() {
        final ConnectivityManager cm =
                (ConnectivityManager) VentasUtilities.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, which is treated as offline.
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static long getSpareOffers(long offerSpareCount, long quantity, long maxOfertas) {
        // The sum is capped at maxOfertas. For example, 3 + 4 with a cap of 5 gives 5, and 1 +
        // 2 with a cap of 5 gives 3.
        final long plusQuantity = offerSpareCount + quantity;
        if (plusQuantity < maxOfertas) {
            return plusQuantity;
        }
        return maxOfertas;
    }
}
