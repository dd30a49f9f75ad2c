package com.midanix.components.misc;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Métodos comunes para los controladores de eventos <code>KeyEvent</code>. Hereda de
 * <code>KeyAdapter</code> y define atajos por defecto para esta aplicación.
 *
 * @see KeyEvent
 * @see KeyAdapter
 */
public abstract class AbstractKeyHandler extends KeyAdapter {
	/**
	 * No hacer nada
	 */
	public static final int NOTHING = -1;

	/**
	 * Matar el proceso
	 */
	public static final int KILL = 0;

	/**
	 * Salir
	 */
	public static final int SALIR = 1;
	/**
	 * Ayuda general
	 */
	public static final int AYUDA_GENERAL = 2;
	/**
	 * Propiedades
	 */
	public static final int PROPIEDADES = 3;

	/**
	 * Ayuda
	 */
	public static final int AYUDA = 4;

	/**
	 * Registro primero
	 */
	public static final int PRIMERO = 5;
	/**
	 * Registro anterior
	 */
	public static final int ANTERIOR = 6;
	/**
	 * Registro siguiente
	 */
	public static final int SIGUIENTE = 7;
	/**
	 * Último registro
	 */
	public static final int ULTIMO = 8;

	/**
	 * Borrar registro
	 */
	public static final int BORRAR = 9;

	/**
	 * Insertar registro
	 */
	public static final int INSERTAR = 10;
	/**
	 * Editar registro
	 */
	public static final int EDITAR = 11;
	/**
	 * Editar clave del registro
	 */
	public static final int EDITAR_CLAVE = 12;
	/**
	 * Refrescar pantalla
	 */
	public static final int REFRESCAR = 13;

	/**
	 * Guardar
	 */
	public static final int GUARDAR = 14;
	/**
	 * Buscar registro
	 */
	public static final int BUSCAR = 15;
	/**
	 * Listar
	 */
	public static final int LISTAR = 16;

	/**
	 * Imprimir
	 */
	public static final int IMPRIMIR = 17;

	/**
	 * Aceptar, aplicar cambios
	 */
	public static final int ACEPTAR = 18;

	/**
	 * Examinar
	 */
	public static final int EXAMINAR = 19;

	/**
	 * Insertar línea
	 */
	public static final int INSERTAR_ELEMENTO = 20;
	/**
	 * Editar línea
	 */
	public static final int EDITAR_ELEMENTO = 21;
	/**
	 * Borrar línea
	 */
	public static final int BORRAR_ELEMENTO = 22;

	/**
	 * Insertar elemento secundario
	 */
	public static final int INSERTAR_ELEMENTO_SECUNDARIO = 23;

	/**
	 * Borrar elemento secundario
	 */
	public static final int BORRAR_ELEMENTO_SECUNDARIO = 24;

	/**
	 * Subir línea
	 */
	public static final int SUBIR_FILA = 25;
	/**
	 * Bajar línea
	 */
	public static final int BAJAR_FILA = 26;

	/**
	 * Importar de un archivo
	 */
	public static final int IMPORTAR = 27;
	/**
	 * Exportar a un archivo
	 */
	public static final int EXPORTAR = 28;

	/**
	 * Opciones imagen
	 */
	public static final int OPCIONES_IMAGEN = 29;

	/**
	 * Copiar imagen
	 */
	public static final int COPIAR_IMAGEN = 30;

	/**
	 * Pegar imagen
	 */
	public static final int PEGAR_IMAGEN = 31;

	/**
	 * Mostrar imagen
	 */
	public static final int MOSTRAR_IMAGEN = 32;

	/**
	 * Establecer imagen
	 */
	public static final int ESTABLECER_IMAGEN = 33;

	/**
	 * Borrar imagen
	 */
	public static final int BORRAR_IMAGEN = 34;

	/**
	 * Imagen original
	 */
	public static final int IMAGEN_ORIGINAL = 35;

	/**
	 * Redimensionar el tamaño de la imagen
	 */
	public static final int REDIMENSIONAR_IMAGEN = 39;

	/**
	 * Convertir la imagen en gris
	 */
	public static final int CONVERTIR_IMAGEN = 40;

	/**
	 * Lanzar el cliente de correo
	 */
	public static final int CORREO = 41;

	/**
	 * Selecionar
	 */
	public static final int SELECCIONAR = 42;
	/**
	 * Tabular
	 */
	public static final int TABULADOR = 43;
	/**
	 * Shift Tabulador
	 */
	public static final int SHIFT_TABULADOR = 44;

	/**
	 * Elegir
	 */
	public static final int ESPACIO = 45;

	/**
	 * Mover arriba
	 */
	public static final int ARRIBA = 46;
	/**
	 * Mover abajo
	 */
	public static final int ABAJO = 47;
	/**
	 * Mover hacia la izquierda
	 */
	public static final int IZQUIERDA = 48;
	/**
	 * Mover hacia la derecha
	 */
	public static final int DERECHA = 49;

	/**
	 * Incremento del zoom
	 */
	public static final int AUMENTAR_ZOOM = 59;

	/**
	 * Reducción del zoom
	 */
	public static final int REDUCIR_ZOOM = 60;

	// Las acciones anteriores ordenadas

	/**
	 * Aceptar
	 */
	public static final int VISOR = ACEPTAR;

	/**
	 * Listar
	 */
	public static final int LIMPIAR = LISTAR;

	/**
	 * Insertar
	 */
	public static final int INSERTAR_FILA = INSERTAR_ELEMENTO;
	/**
	 * Editar
	 */
	public static final int EDITAR_FILA = EDITAR_ELEMENTO;
	/**
	 * Borrar
	 */
	public static final int BORRAR_FILA = BORRAR_ELEMENTO;

	/**
	 * Insertar Imagen
	 */
	public static final int INSERTAR_IMAGEN = INSERTAR_ELEMENTO;
	/**
	 * Editar Imagen
	 */
	public static final int EDITAR_IMAGEN = EDITAR_ELEMENTO;
	/**
	 * Quitar Imagen
	 */
	public static final int QUITAR_IMAGEN = BORRAR_ELEMENTO;

	/**
	 * Editar botón clave
	 */
	public static final int MOSTRAR_CLAVE = EDITAR;

	/**
	 * Selecionar ejercicio
	 */
	public static final int SELECCIONAR_EJERCICIO = 61;

	/**
	 * Empresas
	 */
	public static final int EMPRESAS = 62;
	/**
	 * Cambiar usuario
	 */
	public static final int CAMBIAR_USUARIO = 63;

	/**
	 * Usuarios ASWIR
	 */
	public static final int USUARIOS_ASWIR = 64;
	/**
	 * Grupos de ASWIR
	 */
	public static final int GRUPOS_ASWIR = 65;

	/**
	 * Acerca de ASWIR
	 */
	public static final int ACERCA_DE_ASWIR = 66;

	/**
	 * Mostrar el menu principal
	 */
	public static final int MENU = 67;

	/**
	 * Buscar secundario
	 */
	public static final int BUSCAR_SECUNDARIO = 68;

	/**
	 * Guardar secundario
	 */
	public static final int GUARDAR_SECUNDARIO = 69;

	/**
	 * Orden de trabajo
	 */
	public static final int ORDEN_TRABAJO = 70;

	/**
	 * Imprimir orden de trabajo
	 */
	public static final int IMPRIMIR_ORDEN = 71;

	/**
	 * Ficha
	 */
	public static final int FICHA = OPCIONES_IMAGEN;

	/**
	 * Mostrar
	 */
	public static final int MOSTRAR = ACEPTAR;

	/**
	 * Entrada de artículos
	 */
	public static final int ENTRADA_ARTICULO = INSERTAR_FILA;

	/**
	 * EAN
	 */
	public static final int ENTRADA_EAN = EXAMINAR;

	/**
	 * Entrada del proveedor a partir de EAN/ISBN
	 */
	public static final int ENTRADA_PROVEEDOR = IMPRIMIR;

	/**
	 * Renumerar
	 */
	public static final int RENUMERAR = EXPORTAR;

	/**
	 * Agrupar
	 */
	public static final int AGRUPAR = INSERTAR_FILA;

	/**
	 * Pagar
	 */
	public static final int PAGAR = IMPRIMIR;

	/**
	 * Emitir
	 */
	public static final int EMITIR = IMPRIMIR;

	/**
	 * Oferta
	 */
	public static final int OFERTA = ORDEN_TRABAJO;

	/**
	 * Obtener pedido
	 */
	public static final int PEDIDO = EDITAR_FILA;

	/**
	 * Obtener presupuesto
	 */
	public static final int PRESUPUESTO = IMPRIMIR;

	/**
	 * Desvincular presupuesto
	 */
	public static final int DESVINCULAR_PRESUPUESTO = EDITAR_FILA;

	/**
	 * Albarán
	 */
	public static final int ALBARAN = INSERTAR_FILA;

	/**
	 * Factura
	 */
	public static final int FACTURA = BUSCAR;

	/**
	 * Añadir sin coste
	 */
	public static final int REGALAR = EXPORTAR;

	/**
	 * Fin de acción
	 */
	public static final int TERMINAR = IMPORTAR;

	/**
	 * Escanear EAN o texto corto
	 */
	public static final int ESCANEAR = EXAMINAR;

	/**
	 * Arqueo de caja
	 */
	public static final int ARQUEO = INSERTAR_FILA;

	/**
	 * Incidencias en línea
	 */
	public static final int INCIDENCIAS = 72;
	/**
	 * Ayuda web de ASWIR
	 */
	public static final int AYUDA_WEB = 73;
	/**
	 * Acerca de MIRIRA
	 */
	public static final int ACERCA_DE_MIRIRA = 74;
	/**
	 * Atrás del menú principal de MIRIRA
	 */
	public static final int ATRAS_MIRIRA = 75;
	/**
	 * Usuarios de MIRIRA
	 */
	public static final int USUARIOS_MIRIRA = 76;
	/**
	 * Grupos de MIRIRA
	 */
	public static final int GRUPOS_MIRIRA = 77;

	/**
	 * Mover hacia la izquierda
	 */
	public static final int MOVER_IZQUIERDA = 78;
	/**
	 * Mover hacia la derecha
	 */
	public static final int MOVER_DERECHA = 79;

	/**
	 * Expandir árbol. Solo tiene efectos en objetos "JTree"
	 */
	public static final int EXPANDIR_ARBOL = 80;
	/**
	 * Contraer arból. Solo tiene efectos en objetos "JTree"
	 */
	public static final int CONTRAER_ARBOL = 81;

	/**
	 * Aceptar secundario
	 */
	public static final int ACEPTAR_SECUNDARIO = 82;
	/**
	 * Historial
	 */
	public static final int HISTORIAL = 83;
	/**
	 * Formulario
	 */
	public static final int FORMULARIO = 84;
	/**
	 * Mover
	 */
	public static final int MOVER = 85;
	/**
	 * Generar
	 */
	public static final int GENERAR = 86;
	/**
	 * Traducir
	 */
	public static final int TRADUCIR = 87;
	/**
	 * Listado de exámenes y méritos
	 */
	public static final int LISTADO_MERITOS = 88;

	// Las acciones anteriores deben estar ordenadas
	// Repeticiones
	/**
	 * Corregir examen
	 */
	public static final int CORREGIR = EXPORTAR;
	/**
	 * Previsualizar el correo
	 */
	public static final int PREVISUALIZAR_CORREO = COPIAR_IMAGEN;

	/**
	 * Borrar todo
	 */
	public static final int BORRAR_TODO = BORRAR_IMAGEN;

	/**
	 * Comprobar el funcionamiento de Miktex
	 */
	public static final int COMPROBAR_MIKTEX = COPIAR_IMAGEN;

	/**
	 * Correo en segundo plano
	 */
	public static final int CORREO_SECUNDARIO = EXAMINAR;

	/**
	 * Editar criterios de exámenes
	 */
	public static final int EDITAR_CRITERIOS = COPIAR_IMAGEN;

	/**
	 * Mostar estadísticas
	 */
	public static final int ESTADISTICAS = EDITAR_ELEMENTO;

	/**
	 * Bloquear registro
	 */
	public static final int BLOQUEAR = EDITAR_ELEMENTO;

	/**
	 * Desloquear registro
	 */
	public static final int DESBLOQUEAR = BUSCAR;

	/**
	 * Shares the key combination of IMPRIMIR_ORDEN.
	 */
	public static final int PREVISUALIZAR = IMPRIMIR_ORDEN;

	/**
	 * Méritos
	 */
	public static final int MERITOS = TRADUCIR;

	/**
	 * Number of rows in ATAJOS; every action constant used as an index must be below 89. Gaps such
	 * as 36–38 and 50–58 stay as {0,0} rows.
	 */
	private static final int NUM_ATAJOS = 89;

	/**
	 * Row index is the action constant. Each row is {extended modifier mask, virtual key code}.
	 * Aliases such as VISOR or FACTURA reuse the row of the action they point to.
	 */
	private static final int[][] ATAJOS = new int[NUM_ATAJOS][2];

	private static final int MODIFIERS = 0;
	private static final int CODE = 1;

	static {
		initShortcut();
	}

	private static void initShortcut() {
		// KILL and ULTIMO both use the End key and are told apart only by the modifiers: ALT+SHIFT
		// for KILL, CTRL for ULTIMO.
		ATAJOS[KILL][MODIFIERS] = KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[KILL][CODE] = KeyEvent.VK_END;
		ATAJOS[SALIR][CODE] = KeyEvent.VK_ESCAPE;
		ATAJOS[AYUDA_GENERAL][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[AYUDA_GENERAL][CODE] = KeyEvent.VK_F1;
		ATAJOS[PROPIEDADES][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[PROPIEDADES][CODE] = KeyEvent.VK_F2;
		// With no modifier set the row keeps 0 modifiers, so plain F1 maps to AYUDA while ALT+F1
		// maps to AYUDA_GENERAL.
		ATAJOS[AYUDA][CODE] = KeyEvent.VK_F1;

		ATAJOS[PRIMERO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[PRIMERO][CODE] = KeyEvent.VK_HOME;
		ATAJOS[ANTERIOR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[ANTERIOR][CODE] = KeyEvent.VK_PAGE_UP;
		ATAJOS[SIGUIENTE][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[SIGUIENTE][CODE] = KeyEvent.VK_PAGE_DOWN;
		ATAJOS[ULTIMO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[ULTIMO][CODE] = KeyEvent.VK_END;
		ATAJOS[BORRAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[BORRAR][CODE] = KeyEvent.VK_DELETE;
		ATAJOS[INSERTAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[INSERTAR][CODE] = KeyEvent.VK_N;
		ATAJOS[EDITAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[EDITAR][CODE] = KeyEvent.VK_M;
		ATAJOS[EDITAR_CLAVE][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[EDITAR_CLAVE][CODE] = KeyEvent.VK_M;
		ATAJOS[REFRESCAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[REFRESCAR][CODE] = KeyEvent.VK_F5;
		ATAJOS[GUARDAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[GUARDAR][CODE] = KeyEvent.VK_S;
		ATAJOS[BUSCAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[BUSCAR][CODE] = KeyEvent.VK_B;
		ATAJOS[LISTAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[LISTAR][CODE] = KeyEvent.VK_L;
		ATAJOS[IMPRIMIR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[IMPRIMIR][CODE] = KeyEvent.VK_P;
		ATAJOS[ACEPTAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[ACEPTAR][CODE] = KeyEvent.VK_ENTER;
		ATAJOS[EXAMINAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[EXAMINAR][CODE] = KeyEvent.VK_E;
		ATAJOS[INSERTAR_ELEMENTO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[INSERTAR_ELEMENTO][CODE] = KeyEvent.VK_A;
		ATAJOS[EDITAR_ELEMENTO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[EDITAR_ELEMENTO][CODE] = KeyEvent.VK_D;
		ATAJOS[BORRAR_ELEMENTO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[BORRAR_ELEMENTO][CODE] = KeyEvent.VK_Q;
		ATAJOS[INSERTAR_ELEMENTO_SECUNDARIO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[INSERTAR_ELEMENTO_SECUNDARIO][CODE] = KeyEvent.VK_A;
		ATAJOS[BORRAR_ELEMENTO_SECUNDARIO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[BORRAR_ELEMENTO_SECUNDARIO][CODE] = KeyEvent.VK_Q;

		ATAJOS[SUBIR_FILA][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[SUBIR_FILA][CODE] = KeyEvent.VK_UP;
		ATAJOS[BAJAR_FILA][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[BAJAR_FILA][CODE] = KeyEvent.VK_DOWN;
		ATAJOS[IMPORTAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[IMPORTAR][CODE] = KeyEvent.VK_T;
		ATAJOS[EXPORTAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[EXPORTAR][CODE] = KeyEvent.VK_R;
		ATAJOS[OPCIONES_IMAGEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[OPCIONES_IMAGEN][CODE] = KeyEvent.VK_I;

		ATAJOS[COPIAR_IMAGEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[COPIAR_IMAGEN][CODE] = KeyEvent.VK_C;
		ATAJOS[PEGAR_IMAGEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[PEGAR_IMAGEN][CODE] = KeyEvent.VK_V;
		ATAJOS[MOSTRAR_IMAGEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[MOSTRAR_IMAGEN][CODE] = KeyEvent.VK_I;
		ATAJOS[ESTABLECER_IMAGEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[ESTABLECER_IMAGEN][CODE] = KeyEvent.VK_D;
		ATAJOS[BORRAR_IMAGEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[BORRAR_IMAGEN][CODE] = KeyEvent.VK_DELETE;
		ATAJOS[IMAGEN_ORIGINAL][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[IMAGEN_ORIGINAL][CODE] = KeyEvent.VK_G;

		ATAJOS[REDIMENSIONAR_IMAGEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[REDIMENSIONAR_IMAGEN][CODE] = KeyEvent.VK_R;

		ATAJOS[CONVERTIR_IMAGEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[CONVERTIR_IMAGEN][CODE] = KeyEvent.VK_N;

		ATAJOS[CORREO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[CORREO][CODE] = KeyEvent.VK_E;

		// VK_UNDEFINED is 0, so this is the same as no modifier. getAction compares with ==, so
		// for example SHIFT+ENTER does not match SELECCIONAR.
		ATAJOS[SELECCIONAR][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[SELECCIONAR][CODE] = KeyEvent.VK_ENTER;
		ATAJOS[TABULADOR][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[TABULADOR][CODE] = KeyEvent.VK_TAB;
		ATAJOS[SHIFT_TABULADOR][MODIFIERS] = KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[SHIFT_TABULADOR][CODE] = KeyEvent.VK_TAB;

		ATAJOS[ESPACIO][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[ESPACIO][CODE] = KeyEvent.VK_SPACE;

		ATAJOS[ARRIBA][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[ARRIBA][CODE] = KeyEvent.VK_UP;
		ATAJOS[ABAJO][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[ABAJO][CODE] = KeyEvent.VK_DOWN;
		ATAJOS[IZQUIERDA][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[IZQUIERDA][CODE] = KeyEvent.VK_LEFT;
		ATAJOS[DERECHA][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[DERECHA][CODE] = KeyEvent.VK_RIGHT;

		ATAJOS[AUMENTAR_ZOOM][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[AUMENTAR_ZOOM][CODE] = KeyEvent.VK_ADD;
		ATAJOS[REDUCIR_ZOOM][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[REDUCIR_ZOOM][CODE] = KeyEvent.VK_SUBTRACT;

		// ALT+F3 to ALT+F8 are also assigned to INCIDENCIAS to GRUPOS_MIRIRA further down;
		// getAction returns the lower index, so these earlier actions always win that lookup.
		ATAJOS[SELECCIONAR_EJERCICIO][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[SELECCIONAR_EJERCICIO][CODE] = KeyEvent.VK_F3;
		ATAJOS[EMPRESAS][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[EMPRESAS][CODE] = KeyEvent.VK_F4;
		ATAJOS[CAMBIAR_USUARIO][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[CAMBIAR_USUARIO][CODE] = KeyEvent.VK_F5;
		ATAJOS[USUARIOS_ASWIR][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[USUARIOS_ASWIR][CODE] = KeyEvent.VK_F6;
		ATAJOS[GRUPOS_ASWIR][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[GRUPOS_ASWIR][CODE] = KeyEvent.VK_F7;
		ATAJOS[ACERCA_DE_ASWIR][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[ACERCA_DE_ASWIR][CODE] = KeyEvent.VK_F8;

		ATAJOS[MENU][MODIFIERS] = KeyEvent.VK_UNDEFINED;
		ATAJOS[MENU][CODE] = KeyEvent.VK_BACK_SPACE;

		ATAJOS[BUSCAR_SECUNDARIO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[BUSCAR_SECUNDARIO][CODE] = KeyEvent.VK_B;
		ATAJOS[GUARDAR_SECUNDARIO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[GUARDAR_SECUNDARIO][CODE] = KeyEvent.VK_S;
		ATAJOS[ORDEN_TRABAJO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[ORDEN_TRABAJO][CODE] = KeyEvent.VK_O;

		ATAJOS[IMPRIMIR_ORDEN][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[IMPRIMIR_ORDEN][CODE] = KeyEvent.VK_P;

		ATAJOS[INCIDENCIAS][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[INCIDENCIAS][CODE] = KeyEvent.VK_F3;
		ATAJOS[AYUDA_WEB][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[AYUDA_WEB][CODE] = KeyEvent.VK_F4;
		ATAJOS[ACERCA_DE_MIRIRA][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[ACERCA_DE_MIRIRA][CODE] = KeyEvent.VK_F5;
		ATAJOS[ATRAS_MIRIRA][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[ATRAS_MIRIRA][CODE] = KeyEvent.VK_F6;
		ATAJOS[USUARIOS_MIRIRA][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[USUARIOS_MIRIRA][CODE] = KeyEvent.VK_F7;
		ATAJOS[GRUPOS_MIRIRA][MODIFIERS] = KeyEvent.ALT_DOWN_MASK;
		ATAJOS[GRUPOS_MIRIRA][CODE] = KeyEvent.VK_F8;

		ATAJOS[MOVER_IZQUIERDA][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[MOVER_IZQUIERDA][CODE] = KeyEvent.VK_LEFT;
		ATAJOS[MOVER_DERECHA][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[MOVER_DERECHA][CODE] = KeyEvent.VK_RIGHT;

		// The same VK_ADD and VK_SUBTRACT keys as zoom, told apart only by CTRL.
		ATAJOS[EXPANDIR_ARBOL][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[EXPANDIR_ARBOL][CODE] = KeyEvent.VK_ADD;
		ATAJOS[CONTRAER_ARBOL][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[CONTRAER_ARBOL][CODE] = KeyEvent.VK_SUBTRACT;

		ATAJOS[ACEPTAR_SECUNDARIO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[ACEPTAR_SECUNDARIO][CODE] = KeyEvent.VK_ENTER;

		ATAJOS[HISTORIAL][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[HISTORIAL][CODE] = KeyEvent.VK_H;

		ATAJOS[FORMULARIO][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[FORMULARIO][CODE] = KeyEvent.VK_U;

		ATAJOS[MOVER][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[MOVER][CODE] = KeyEvent.VK_O;

		ATAJOS[GENERAR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK;
		ATAJOS[GENERAR][CODE] = KeyEvent.VK_G;

		ATAJOS[TRADUCIR][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[TRADUCIR][CODE] = KeyEvent.VK_T;

		ATAJOS[LISTADO_MERITOS][MODIFIERS] = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		ATAJOS[LISTADO_MERITOS][CODE] = KeyEvent.VK_L;

	}

	/**
	 * Linear scan over every row, returning the first match. An unused row has modifiers 0 and key
	 * 0, so the call (0, 0) would match the first such gap (index 36) rather than NOTHING.
	 */
	protected static int getAction(final int modifiersEx, final int keyCode) {
		for (int i = 0; i < NUM_ATAJOS; ++i) {
			if (modifiersEx == ATAJOS[i][MODIFIERS] && keyCode == ATAJOS[i][CODE]) {
				return i;
			}
		}
		return NOTHING;
	}

	public static String getText(final int action) {
		// Index 0 (KILL) is excluded, so it gets no text; out-of-range values return null instead
		// of throwing.
		if (action > 0 && action < NUM_ATAJOS) {
			if (ATAJOS[action][MODIFIERS] == 0) {
				return KeyEvent.getKeyText(ATAJOS[action][CODE]);
			}
			// Builds text such as "Ctrl+Shift+P" from the modifier names. ENTER takes its label
			// from the bundle instead of the AWT key text.
			return InputEvent.getModifiersExText(ATAJOS[action][MODIFIERS])
				+ "+"
				+ (ATAJOS[action][CODE] == KeyEvent.VK_ENTER ? Misc.getComponentBundle("enter") //$NON-NLS-1$
					: KeyEvent.getKeyText(ATAJOS[action][CODE]));
		}
		return null;
	}

	/**
	 * No range check: an action outside 0..88, including NOTHING (-1), throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static KeyStroke getKeyStroke(final int action) {
		return KeyStroke.getKeyStroke(ATAJOS[action][CODE], ATAJOS[action][MODIFIERS]);
	}

	/**
	 * Añadir " CTRL+SHIFT " a una tecla
	 * 
	 * @param key - el código de la tecla
	 * @return el texto del atajo
	 */
	public static String getCtrlShiftText(final int key) {
		// The text is built from the two separate modifier names rather than from a combined mask,
		// which gives "Ctrl+Shift+key" in the same format as getText.
		return InputEvent.getModifiersExText(KeyEvent.CTRL_DOWN_MASK) + "+" + InputEvent.getModifiersExText(KeyEvent.SHIFT_DOWN_MASK)
			+ "+" + KeyEvent.getKeyText(key);
	}

	/**
	 * Añadir " CTRL+ " a una tecla
	 * 
	 * @param key - el código de la tecla
	 * @return el texto del atajo
	 */
	public static String getCtrlText(final int key) {
		return InputEvent.getModifiersExText(KeyEvent.CTRL_DOWN_MASK) + "+" + KeyEvent.getKeyText(key);
	}
}
