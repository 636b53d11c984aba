/*
 * Holds one offer with its dates, discount, refund, file names and associated products, plus
 * static helpers that work on shared state. getAllPromotions hands back the list kept in
 * PromocionesBean. update writes a promotion's assigned count, available count and st under the
 * databaseReferenceTiendas node. deleteFile removes local files through DeleteFileTask on a
 * background thread.
 */
package com.dalrotec.ofertas.storage;

import android.content.Context;
import android.util.Log;

import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.bean.Promociones;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.task.DeleteFileTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Oferta {
    public static final String TAG = Oferta.class.getName();

	private long tipoId;
    private long oferdId;
	private long obligado;
	private String cadena;

	private double reembolso;
	private String descripcion;
	private long fabId;
	private String fechaInicio;
	private String fechaFin;
	private String Archivo;
    /**
     * ArchivoTPV and ArchivoSmallBanner are bucket keys: DowloadFileTask downloads each non-empty
     * one to the same relative path under getFilesDir.
     */
    private String ArchivoTPV;
    private String ArchivoSmallBanner;
	private long idTipoReembolso;
	private long idTipoOfertaPresentacion;
    private String idLogoTicket;
    private Promociones promociones;

	private long comprar;
	private long regalar;
	private double descuento;

    // Productos asociados a la promocion
    List<ProductoAsociado> productos;

	// Obtener todas las promociones
	public static List<PromocionesBean> getAllPromotions() {
		// Reads the shared list twice and returns it or null, so callers must handle null when no
		// promotions are loaded.
		return (PromocionesBean.getPromocionesBeanList()!=null)? PromocionesBean.getPromocionesBeanList():null;
	}

	public static Oferta getById(String id) {
		return null;
	}

	public String getArchivo() {
		return Archivo;
	}

	public void setArchivo(String archivo) {
		Archivo = archivo;
	}

    public String getArchivoTPV() {
        return ArchivoTPV;
    }

    public void setArchivoTPV(String archivoTPV) {
        ArchivoTPV = archivoTPV;
    }

	public String getCadena() {
		return cadena;
	}

	public void setCadena(String cadena) {
		this.cadena = cadena;
	}

	public long getComprar() {
		return comprar;
	}

    public void setArchivoSmallBanner(String archivoSmallBanner) {
        ArchivoSmallBanner = archivoSmallBanner;
    }

    public String getArchivoSmallBanner() {
        return ArchivoSmallBanner;
    }

    public void setComprar(long comprar) {
		this.comprar = comprar;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public double getDescuento() {
		return descuento;
	}

	public void setDescuento(double descuento) {
		this.descuento = descuento;
	}

	public long getFabId() {
		return fabId;
	}

	public void setFabId(long fabId) {
		this.fabId = fabId;
	}

	public String getFechaFin() {
		return fechaFin;
	}

	public void setFechaFin(String fechaFin) {
		this.fechaFin = fechaFin;
	}

	public String getFechaInicio() {
		return fechaInicio;
	}

	public void setFechaInicio(String fechaInicio) {
		this.fechaInicio = fechaInicio;
	}

    public long getOferdId() {
        return oferdId;
    }

    public void setOferdId(long oferdId) {
        this.oferdId = oferdId;
    }

	public double getReembolso() {
		return reembolso;
	}

	public void setReembolso(double reembolso) {
		this.reembolso = reembolso;
	}

	public long getRegalar() {
		return regalar;
	}

	public void setRegalar(long regalar) {
		this.regalar = regalar;
	}

	public long getTipoId() {
		return tipoId;
	}

	public void setTipoId(long tipoId) {
		this.tipoId = tipoId;
	}

	public long getIdTipoReembolso() {
		return idTipoReembolso;
	}

	public void setIdTipoReembolso(long idTipoReembolso) {
		this.idTipoReembolso = idTipoReembolso;
	}

	public long getIdTipoOfertaPresentacion() {
		return idTipoOfertaPresentacion;
	}

	public void setIdTipoOfertaPresentacion(long idTipoOfertaPresentacion) {
		this.idTipoOfertaPresentacion = idTipoOfertaPresentacion;
	}

	public long getObligado() {
		return obligado;
	}

	public void setObligado(long obligado) {
		this.obligado = obligado;
	}

	public Promociones getPromociones() {
		return promociones;
	}

	public void setPromociones(Promociones promociones) {
		this.promociones = promociones;
	}

    public List<ProductoAsociado> getProductos() {
        return productos;
    }

    public void setProductos(List<ProductoAsociado> productos) {
        this.productos = productos;
    }

	public void setIdLogoTicket(String idLogoTicket) {
		this.idLogoTicket = idLogoTicket;
	}

	public String getIdLogoTicket() {
		return idLogoTicket;
	}

	/**
	 * Sends all three values in one updateChildren call on the idPromocion child, so they are
	 * written together. The outcome reaches completionListener asynchronously, after this method
	 * has returned.
	 */
	public static boolean update(String idPromocion, String ofertasAsignadas, String ofertasDisponibles,
								 String st) {
		if(PluginOfertas.databaseReferenceTiendas != null) {
			Map<String, Object> updates = new HashMap<>();
			// Long.valueOf throws NumberFormatException for null or non-numeric text such as
			// "12a". All three values are parsed before updateChildren runs, so a bad value leaves
			// the database untouched and the exception reaches the caller.
			updates.put("/ofertasAsignadas", Long.valueOf(ofertasAsignadas));
			updates.put("/ofertasDisponibles", Long.valueOf(ofertasDisponibles));
			updates.put("/st", Long.valueOf(st));
			PluginOfertas.databaseReferenceTiendas.child(idPromocion).updateChildren(updates, PluginOfertas.completionListener);
		} else {
			Log.e(TAG, "Oferta|update|databaseReferenceTiendas null");
		}
		// The result is false on both paths, so it says nothing about whether the write happened.
		return false;
	}

	/**
	 * DeleteFileTask resolves each name against getFilesDir. This method returns at once, and the
	 * deletion runs later on a background thread. A null context or no names logs the reason and
	 * deletes nothing.
	 */
	public static void deleteFile(Context context, String... pathFile) {
		Log.v(TAG, ".:deleteFile:.");
		if(context != null && pathFile != null && (pathFile.length > 0)) {
			DeleteFileTask deleteFileTask = new DeleteFileTask(context);
			deleteFileTask.execute(pathFile);
		} else {
			Log.e(TAG, "context is null? " + (context == null));
			// Reads length only when the array is non-null, since reading it on null would throw.
			Log.e(TAG, "pathFile is null? " + (pathFile == null ? "null":"false + size " + pathFile.length));
		}
	}
}
