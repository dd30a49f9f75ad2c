package com.midanix.components.misc;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;

import java.awt.Container;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import org.hibernate.StaleObjectStateException;
import org.hibernate.StaleStateException;
import org.hibernate.UnresolvableObjectException;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.SQLGrammarException;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate5.HibernateJdbcException;

/**
 * Todos los <code>SwingWorker</code> heredan de esta clase. Se encarga de lanzar las excepciones
 * comunes en las pantallas. Ofrece los métodos <code>queue</code> y <code>queueAndWait</code> para
 * simular la ejecución en cola.<br>
 * <br>
 * Un Container puede ejecutar de forma síncrona o asíncrona. Si es síncrona, cuando recibe el
 * evento correspondiente el método <code>doInBackground</code> se ejecuta inmediatamente. Este
 * puede ser anidado.<br>
 * En ocasiones se necesitar ejecutar algunos procesos en cola, y sin anidar. En ese caso hay que
 * utilizar los métodos <code>queue</code> o <code>queueAndWait</code> <br>
 * De esta manera cuando se recibe el evento correspondiente el proceso se encola, y se espera como
 * mínimo al final del método <code>doInBackground</code> para retornar el control. El proceso es
 * transparente, un proceso puede estar formado por muchas tareas, cualquiera de ellas puede ser
 * asíncrona.
 *
 *
 * @param <T>
 * @param <V>
 *
 * @see Container
 */
public abstract class AbstractAplSwingWorker<T, V> extends SwingWorker<T, V> {
	/**
	 * Single-consumer FIFO of workers that must run one after another and never nested. The list
	 * itself is the monitor for add, notifyDone and the consumer loop, so every access to its
	 * contents happens while holding that lock.
	 */
	private static class Queue extends ArrayList<AbstractAplSwingWorker<?, ?>> implements Runnable {
		private static final long serialVersionUID = 1234567890L;

		private boolean done;

		/**
		 * The consumer thread starts as soon as the static QUEUE is created, so the first load of
		 * this class starts the queue thread.
		 */
		private Queue() {
			// Iniciamos el thread que ejecuta las tareas en cola
			new Thread(this).start();
		}

		@Override
		public boolean add(final AbstractAplSwingWorker<?, ?> e) {
			boolean b;
			synchronized (this) {
				b = super.add(e);
				if (b) {
					notifyAll();
				}
			}
			return b;
		}

		/**
		 * Caller must hold the monitor and have checked size() > 0; on an empty list get(0) throws
		 * IndexOutOfBoundsException. Items leave in insertion order.
		 */
		private AbstractAplSwingWorker<?, ?> pop() {
			@SuppressWarnings("unchecked")
			final AbstractAplSwingWorker<?, ?> sw = (AbstractAplSwingWorker<?, ?>) get(0);
			remove(sw);
			return sw;
		}

		/**
		 * Called from done() of a queued worker, so it reaches a thread other than the consumer;
		 * setting done under the lock and notifying is what releases the inner wait loop in run().
		 */
		private void notifyDone() {
			synchronized (this) {
				// Señalamos que ha terminado, para que despierte y siga
				// con el siguiente SwingWorker
				done = true;
				notifyAll();
			}
		}

		@Override
		public void run() {
			// The lock is held for the whole loop and released only inside wait(), which is what
			// lets add() and notifyDone() get in.
			synchronized (this) {
				try {
					while (true) {
						if (size() == 0) {
							// Aguardamos a que:
							// - Se añada un elemento (el método add hace un nofityAll)
							// - Acabe el SwingWorker (el nofityDone() hace un nofityAll)
							wait();
							// Hemos salido un wait, volvemos a iterar para recuperar un SwingWorker
						} else {
							// recuero el siguiente SwingWorker
							done = false;
							// execute() only schedules the worker; the loop must not take the next
							// item until done() reports back, otherwise queued workers would
							// overlap.
							pop().executeQueued();
							// Ahora spero a que termine.
							// Cuando termina se invoca notifyDone
							while (!done) {
								wait();
							}
						}
					}
				} catch (final InterruptedException e) {
					// An interrupt ends the loop, and the consumer thread exits with it; after
					// that, queued workers are added but never executed.
					AplLogger.LOG.error("SwingWorker queue error: " + e.getLocalizedMessage());
				}
			}
		}
	}

	private static final Queue QUEUE = new Queue();

	/**
	 * Static id of the worker currently inside doInBackground. It is only used to log a possible
	 * overlap, and it is not synchronized.
	 */
	private static String flag = null;

	private boolean queued;
	private final String id;

	private Container container;

	private Window resultForm;

	/**
	 * 
	 * @param id - identificador de la clase. Se utiliza para comprobar problemas de concurrencia.
	 */
	public AbstractAplSwingWorker(final String id) {
		this.id = id;
		init();
	}

	/**
	 * Usar solo en singlethread
	 */
	public AbstractAplSwingWorker() {
		this(null);
	}

	public String getId() {
		return id;
	}

	public Container getContainer() {
		return container;
	}

	/**
	 * Método que se ejecuta al clase el evento y antes que el método construct.
	 * 
	 */
	protected void beforeProcess() {
	}

	/**
	 * Workers are not expected to publish chunks; any non-null chunk is only logged as unhandled.
	 */
	@Override
	protected void process(final List<V> chunks) {
		for (final V value : chunks) {
			if (value != null) {
				AplLogger.LOG.error("The value " + value + " isn't been processed");
			}
		}
	}

	/**
	 * Any exception from construct() is routed to exceptionManagement and turned into a null
	 * result, so get() in done() receives null rather than an ExecutionException for these.
	 */
	@Override
	protected final T doInBackground() {
		if (flag != null) {
			AplLogger.LOG.info("Posible problema de concurrencia entre " + getId() + " y " + flag);
		}
		flag = getId();
		try {
			return construct();
		} catch (final Exception e) {
			exceptionManagement(e);
			return null;
		}
	}

	public void execute(final Container c) {
		container = c;
		execute();
	}

	private void executeQueued() {
		queued = true;
		execute();
	}

	/**
	 * Only enqueues; the worker is executed later by the queue thread, in FIFO order behind any
	 * earlier queued workers.
	 */
	public void queue(final Container c) {
		synchronized (this) {
			container = c;
			QUEUE.add(this);
		}
	}

	/**
	 * Blocks the caller on this worker's monitor until done() notifies it. done() runs on the event
	 * dispatch thread, so calling this there never returns.
	 */
	public void queueAndWait(final Container c) {
		synchronized (this) {
			queue(c);
			try {
				wait();
			} catch (final InterruptedException e) {
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
				throw new InfrastructureException(e);
			}
		}
	}

	protected abstract T construct() throws Exception;

	/**
	 * On failure, finished(null) is still called so subclasses always get a completion callback.
	 * The finally block then releases the queue, clears the overlap flag and shows the result
	 * window, even when an exception occurred.
	 */
	@Override
	protected final void done() {
		try {
			finished(get());
		} catch (final Exception e) {
			exceptionManagement(e);
			try {
				finished(null);
			} catch (final Exception e2) {
				exceptionManagement(e);
			}
		} finally {
			// Only workers started through executeQueued signal the queue; a direct execute() must
			// not wake the consumer.
			if (queued) {
				QUEUE.notifyDone();
				synchronized (this) {
					notifyAll();
				}
			}
			flag = null;
			openForm();
		}
	}

	/**
	 * Establece una ventana a la que se le dará visibilidad al finalizar el proceso.
	 * 
	 * @param w
	 */
	protected void setResultForm(final Window w) {
		this.resultForm = w;
	}

	protected void openForm() {
		if (resultForm != null) {
			resultForm.setVisible(true);
		}
	}

	/**
	 * @param result Sobrecargar en el caso en que el proceso devuelva algo
	 */
	protected abstract void finished(T result);

	/**
	 * Manejo de las excepciones de la clase. Sobrecargar para incluir otras excepciones y puntualizar
	 * los mensajes
	 * 
	 * @param e
	 */
	protected void exceptionManagement(final Exception e) {
		// Picks the text shown to the user from the exception type; order matters, because the
		// earlier, more specific checks win over the generic DataAccessException branch.
		AplLogger.LOG.error(e.getLocalizedMessage(), e);
		String s = e.getLocalizedMessage();
		if (e instanceof NullPointerException) {
			s = Misc.getComponentBundle("AbstractAplSwingWorker.nullPointer");
		} else if (e instanceof NotImplementedException) {
			if (container instanceof AbstractAplDialog) {
				((AbstractAplDialog) container).notImplemented((NotImplementedException) e);
			}
		} else if (e instanceof SQLGrammarException || e instanceof GenericJDBCException) {
			s = e.getCause().getLocalizedMessage();
		} else if (e instanceof HibernateJdbcException) {
			// Assumes two levels of cause; a shallower chain would throw NullPointerException
			// here.
			s = e.getCause().getCause().getLocalizedMessage();
		} else if (e instanceof ProcessException) {
			s = e.getLocalizedMessage();
		} else if (e instanceof StaleObjectStateException
			|| e.getCause() instanceof StaleObjectStateException
			|| e.getCause() instanceof StaleStateException) {
			s = Misc.getComponentBundle("AbstractAplSwingWorker.staleObject");
		} else if (e instanceof UnresolvableObjectException) {
			s = Misc.getComponentBundle("AbstractAplSwingWorker.unresolvableObject");
		} else if (e instanceof DataAccessException) {
			// The vendor error code is passed only when the cause of the cause is an SQLException,
			// otherwise null is passed to the hook.
			if (e.getCause() != null && e.getCause().getCause() != null
				&& e.getCause().getCause() instanceof SQLException) {
				s = databaseExceptionManagement(
					(DataAccessException) e,
					((SQLException) e.getCause().getCause()).getErrorCode());
			} else {
				s = databaseExceptionManagement((DataAccessException) e, null);
			}
		} else {
			AplLogger.LOG.error(e.getClass() + ": " + s);
		}
		// 0: mensaje de error
		AplOptionPane.showDialog(this.container, s, Misc.getComponentBundle("msg.error"), 0);
	}

	protected String databaseExceptionManagement(final DataAccessException dae, final Integer errorCode) {
		return dae.getLocalizedMessage();
	}

	/**
	 * Runs beforeProcess synchronously in the constructor, on the constructing thread, before any
	 * subclass fields have been initialised.
	 */
	private void init() {
		synchronized (this) {
			new Runnable() {
				@Override
				public final void run() {
					beforeProcess();
				}
			}.run();
		}
	}

	/**
	 * The dialog runs on the calling thread and its value is read after it returns, so the dialog
	 * must block until the user answers.
	 */
	protected final V ask(final OptionDialog<? extends V> dialog) {
		synchronized (this) {
			new Runnable() {
				@Override
				public void run() {
					dialog.showDialog();
				}
			}.run();
			return dialog.getValue();
		}
	}
}
