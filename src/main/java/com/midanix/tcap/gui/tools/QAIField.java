package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.MiscBase;

import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Pregunta con sus respuestas, imágenes y errores asociados
 */
@SuppressWarnings("PMD.TooManyMethods")
public class QAIField {
    /**
     * Contiene los nombres de los campos de entidad que se usan para comparar en
     * los métodos hashCode y equals
     */
    private static final String[] EQUAL_FIELDS = { "question", "answers" };

    @Getter
    @Setter
    private String question = "";

    @Getter
    @Setter
    private String questionLabel = "";

    @Getter
    @Setter
    private String questionDificultad = "";

    @Getter
    @Setter
    private String questionError = "";

    @Getter
    @Setter
    private Image questionImage = null;


    @Getter
    @Setter
    private Map<Integer,String> answers = new HashMap<> ();

    @Getter
    @Setter
    private Map<Integer,Image> answersImage = new HashMap<> ();

    @Getter
    @Setter
    private Map<Integer,String> answersError = new HashMap<> ();

    /**
     * Limpiar la pregunta, su imagen, su error y las respuestas
     */
    public void clear() {
        question = "";
        questionImage = null;
        questionError = "";
        // answers is set to null and then replaced two lines later, so every map is a fresh empty
        // one afterwards; questionLabel and questionDificultad are not reset here.
        answers = null;
        answersImage = null;
        answers = new HashMap<>();
        answersImage = new HashMap<>();
        answersError = new HashMap<>();
    }
    
    public String getAnswers(final Integer i) {
        return answers.get(i);
    }

    /**
     * Guarda la respuesta; si no empieza por '=' ni por '~' se le antepone '~'
     */
    public void setAnswers(final Integer entero, String valor) {
        // A null or empty answer is stored unchanged; any other value gets a leading '~' unless it
        // already starts with '=' or '~', so "Paris" is stored as "~Paris".
        if ( valor != null && !"".equals(valor) ) {
            if (valor.charAt(0) != '=' && valor.charAt(0) != '~')
                valor = "~" + valor;
        }
        answers.put(entero, valor);
    }

    public Image getAnswersImage(final Integer i) {
        return this.answersImage.get(i);
    }
    public void setAnswersImage(final Integer entero, final Image valor) {
        this.answersImage.put(entero, valor);
    } 
    public String getAnswersError(final Integer i) {
        return this.answersError.get(i);
    }

    public void setAnswersError(final Integer entero, final String valor) {
        this.answersError.put(entero, valor);
    } 

    /**
     * Copia todos los campos de otro QAIField; la etiqueta solo se conserva si
     * empieza por "//#" y la dificultad si empieza por "//*", sin ese prefijo
     * @param p origen de los datos
     */
    public void setAll(final QAIField p) {
        this.setQuestion(p.getQuestion());
        this.setQuestionImage(p.getQuestionImage());
        this.setQuestionError(p.getQuestionError());
        this.setQuestionLabel(p.getQuestionLabel());
        this.setQuestionDificultad(p.getQuestionDificultad());
        // The label keeps only the text after "//#", trimmed: "//# Tema 2 " becomes "Tema 2". A
        // bare "//#" or any other text leaves an empty label.
        if ( this.questionLabel.startsWith("//#") && this.questionLabel.length() > 3 ) {
            this.questionLabel = String.copyValueOf(this.questionLabel.toCharArray(), 3, (this.questionLabel.length()-3)).trim();
        } else {
            this.questionLabel = "";
        }
        if ( this.questionDificultad.startsWith("//*") && this.questionDificultad.length() > 3 ) {
            this.questionDificultad = String.copyValueOf(this.questionDificultad.toCharArray(), 3, (this.questionDificultad.length()-3)).trim();
        } else {
            this.questionDificultad = "";
        }
        // The answer maps are assigned by reference, not copied, so later changes through either
        // object show in both.
        this.setAnswers(p.getAnswers());
        this.setAnswersImage(p.getAnswersImage());
        this.setAnswersError(p.getAnswersError());

    }

    /**
     * @return nombres de los campos usados en hashCode y equals
     */
    public String[] equalizer() {
        return EQUAL_FIELDS;
    }

    /**
     * @param other objeto a comprobar
     * @return true si other es un QAIField
     */
    public boolean canEqual(final Object other) {
        return other instanceof QAIField;
    }

    @Override
    public final int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        try {
            // Each name in equalizer() is turned into a getter such as getQuestion and called by
            // reflection; a name without a public no-argument getter makes hashCode throw
            // InfrastructureException.
            for (String field : this.equalizer())
                hcb.append(this.getClass().getMethod("get" + MiscBase.firstToUpper(field)).invoke(this));
        } catch (Exception e) {
            AplLogger.LOG.error("La clase {0} no puede comparar mediante hashCode".replace("{0}", this.getClass().toString()), e);
            throw new InfrastructureException(e);
        }

        return hcb.toHashCode();
    }

    @Override
    public final boolean equals(final Object that) {
        if (this == that)
            return true;
        // Only objects of exactly the same class are equal, even though canEqual accepts any
        // QAIField.
        if ((that == null) || (!this.getClass().equals(that.getClass())))
            return false;
        try {
            for (final String field : this.equalizer()) {
                // getDeclaredMethod only finds getters declared in the runtime class itself, so a
                // subclass that inherits getQuestion makes equals throw instead of returning
                // false.
                final Method method = this.getClass().getDeclaredMethod("get" + MiscBase.firstToUpper(field));
                if (!MiscBase.equals(method.invoke(this), method.invoke(that)))
                    return false;
            }
        } catch (Exception e) {
            AplLogger.LOG.error("La clase {0} no se puede comparar mediante equals".replace("{0}", this.getClass().toString()), e);
            throw new InfrastructureException(e);
        }
        return true;
    }

    /**
     * Copia en destino los campos indicados cuyo valor difiere del origen
     * @param from origen
     * @param to destino
     * @param fields nombres de los campos a copiar
     * @return el objeto destino
     */
    protected Object copyObject(Object from, Object to, String... fields) {
        Class<?> fromClass = from.getClass();
		Class<?> toClass   = to.getClass();
        try {
            for (String fieldName : fields) {
                final Field fromField = fromClass.getDeclaredField(fieldName);
                fromField.setAccessible(true);
                // Each field's source and target values are written to the info log before
                // comparing.
                AplLogger.LOG.info("From " + fromField.get(from));

                final Field toField = toClass.getDeclaredField(fieldName);
                toField.setAccessible(true);
                AplLogger.LOG.info("To " + toField.get(to));
                // The field is written only when the values differ, so equal values leave the
                // target untouched.
                if (!MiscBase.equals(fromField.get(from), toField.get(to))) {
                    toField.set(to, fromField.get(from));
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            AplLogger.LOG.error(e.getLocalizedMessage());
        }
        return to;
    }
}
