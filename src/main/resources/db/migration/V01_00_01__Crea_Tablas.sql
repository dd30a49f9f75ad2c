-- Tablas, secuencias, índices y claves de TCap (MariaDB >= 10.3).
-- Los identificadores toman por omisión el siguiente valor de la secuencia de su tabla, como
-- declaran las entidades (@ColumnDefault), para que las inserciones directas de la importación
-- no tengan que pedirlo. Las columnas T/F son CHAR(1) con CHECK.

ALTER DATABASE CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;

CREATE SEQUENCE alu_sequence;
CREATE SEQUENCE ase_sequence;
CREATE SEQUENCE asi_sequence;
CREATE SEQUENCE cdb_sequence;
CREATE SEQUENCE cen_sequence;
CREATE SEQUENCE coe_sequence;
CREATE SEQUENCE cri_sequence;
CREATE SEQUENCE crx_sequence;
CREATE SEQUENCE cur_sequence;
CREATE SEQUENCE exa_sequence;
CREATE SEQUENCE grp_sequence;
CREATE SEQUENCE mea_sequence;
CREATE SEQUENCE med_sequence;
CREATE SEQUENCE mer_sequence;
CREATE SEQUENCE mod_sequence;
CREATE SEQUENCE not_sequence;
CREATE SEQUENCE pdx_sequence;
CREATE SEQUENCE pid_sequence;
CREATE SEQUENCE pre_sequence;
CREATE SEQUENCE prex_sequence;
CREATE SEQUENCE pxd_sequence;
CREATE SEQUENCE red_sequence;
CREATE SEQUENCE res_sequence;
CREATE SEQUENCE rex_sequence;
CREATE SEQUENCE rid_sequence;
CREATE SEQUENCE rxd_sequence;
CREATE SEQUENCE tem_sequence;
CREATE SEQUENCE usu_sequence;

-- Fila única con la versión, la licencia y los límites de la base de datos (no es una entidad;
-- la leen y escriben SocketValidator, MariaDbTools y la importación).
CREATE TABLE dbinfo (
	db_version varchar(60) default '1.0.0' not null,
	data_version bigint default 0 not null,
	license_id varchar(255),
	license_type varchar(20),
	con_key bigint,
	last_conn_user varchar(128),
	last_conn_time bigint,
	olc bigint default 0 not null,
	is_statistics char(1) default 'T' not null,
	centros integer default 0 not null,
	asignaturas integer default 0 not null,
	alumnos integer default 0 not null,
	examenes integer default 0 not null,
	preguntas integer default 0 not null,
	correcciones integer default 0 not null,
	is_locked char(1) default 'F' not null,
	check (is_statistics IN ('T', 'F') AND is_locked IN ('T', 'F'))
) COMMENT 'Datos de la base de datos y de su licencia';


CREATE TABLE alu_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Fotografías de alumnos';

CREATE TABLE alumno (
	id bigint default (next value for alu_sequence) not null,
	apellidos varchar(60) not null,
	correo varchar(128),
	dni varchar(20) not null,
	es_enviar_correo char(1) default 'T' not null,
	identificador integer not null,
	movil varchar(20),
	niu varchar(20),
	nombre varchar(30) not null,
	observaciones varchar(512),
	sexo char(1),
	primary key (id),
	check (es_enviar_correo IN ('T', 'F'))
) COMMENT 'Alumnos';

CREATE TABLE alumno_curso (
	alumno_id bigint not null,
	curso_id bigint not null,
	observaciones varchar(512),
	primary key (alumno_id, curso_id)
) COMMENT 'Alumnos matriculados en cada curso';

CREATE TABLE asignar_error (
	id bigint default (next value for ase_sequence) not null,
	dni varchar(20),
	identificador integer,
	mensaje varchar(512),
	alumno_id bigint,
	curso_id bigint,
	examen_id bigint not null,
	nota_id bigint,
	primary key (id)
) COMMENT 'Errores de la asignación de notas';

CREATE TABLE asignatura (
	id bigint default (next value for asi_sequence) not null,
	codigo varchar(10) not null,
	nombre varchar(90) not null,
	centro_id bigint not null,
	primary key (id)
) COMMENT 'Asignaturas de los centros';

CREATE TABLE cen_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Logotipos de centros';

CREATE TABLE centro (
	id bigint default (next value for cen_sequence) not null,
	codigo varchar(10) not null,
	nombre varchar(90) not null,
	primary key (id)
) COMMENT 'Centros educativos';

CREATE TABLE codigo_barras (
	id bigint default (next value for cdb_sequence) not null,
	codigo_final varchar(20) not null,
	codigo_inicial varchar(20) not null,
	examen_id bigint not null,
	primary key (id)
) COMMENT 'Códigos de barras generados por examen';

CREATE TABLE cor_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Hojas de respuestas escaneadas de las correcciones';

CREATE TABLE core_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de errores de correcciones';

CREATE TABLE correccion (
	id bigint not null,
	aciertos integer default 0 not null check (aciertos>=0 AND aciertos<=999),
	blancos integer default 0 not null check (blancos>=0 AND blancos<=999),
	fallos integer default 0 not null check (fallos>=0 AND fallos<=999),
	modelo integer default 1 not null check (modelo>=0 AND modelo<=9),
	resultados longblob not null,
	primary key (id)
) COMMENT 'Correcciones de las hojas de respuestas';

CREATE TABLE corregir_error (
	id bigint default (next value for coe_sequence) not null,
	apellidos varchar(60),
	es_asignar char(1) default 'F' not null,
	es_corregir char(1) default 'F' not null,
	es_ctotal char(1) default 'F' not null,
	dni varchar(20),
	es_dni_modificado char(1) default 'F' not null,
	es_dni_ok char(1) default 'F' not null,
	es_examen_ok char(1) default 'F' not null,
	fichero varchar(512),
	tipo_identificacion char(1) default '' not null,
	mensaje varchar(512),
	es_multitest char(1) default 'F' not null,
	nombre varchar(30),
	es_nombre_modificado char(1) default 'F' not null,
	es_nombre_ok char(1) default 'F' not null,
	nota decimal(9,6) default 0.000000 not null,
	preguntas integer default 0 not null check (preguntas>=0 AND preguntas<=999),
	respuestas integer default 0 not null check (respuestas>=0 AND respuestas<=999),
	test longblob,
	es_test_ok char(1) default 'F' not null,
	tipo integer default 0 check (tipo>=0 AND tipo<=999),
	total_aciertos integer default 0 not null check (total_aciertos>=0 AND total_aciertos<=999),
	total_blancos integer default 0 not null check (total_blancos>=0 AND total_blancos<=999),
	total_fallos integer default 0 not null check (total_fallos>=0 AND total_fallos<=999),
	examen_id bigint not null,
	primary key (id),
	check (es_asignar IN ('T', 'F') AND es_corregir IN ('T', 'F') AND es_ctotal IN ('T', 'F') AND es_dni_modificado IN ('T', 'F') AND es_dni_ok IN ('T', 'F') AND es_examen_ok IN ('T', 'F') AND es_multitest IN ('T', 'F') AND es_nombre_modificado IN ('T', 'F') AND es_nombre_ok IN ('T', 'F') AND es_test_ok IN ('T', 'F') AND tipo_identificacion IN ('', 'D', 'N', 'B', 'A', 'M', 'I', 'B', 'O'))
) COMMENT 'Errores de la corrección de un examen';

CREATE TABLE criterio (
	id bigint default (next value for cri_sequence) not null,
	descripcion varchar(512) not null,
	orden integer default 1 not null check (orden<=99 AND orden>=1),
	puntuacion decimal(6,3) default 0.000 not null,
	pregunta_id bigint not null,
	primary key (id)
) COMMENT 'Criterios de corrección de las preguntas de desarrollo';

CREATE TABLE criterio_en_examen (
	id bigint default (next value for crx_sequence) not null,
	descripcion varchar(512) not null,
	orden integer default 1 not null check (orden<=99 AND orden>=1),
	puntuacion decimal(6,3) default 0.000 not null,
	pre_desarrollo_en_examen_id bigint not null,
	primary key (id)
) COMMENT 'Criterios de corrección de las preguntas de desarrollo de los exámenes';

CREATE TABLE curso (
	id bigint default (next value for cur_sequence) not null,
	codigo varchar(15) not null,
	cuatrimestre char(1) default 'A' not null,
	asignatura_id bigint not null,
	grupo_id bigint,
	primary key (id)
) COMMENT 'Cursos de las asignaturas';

CREATE TABLE etiqueta (
	nombre varchar(50) not null,
	primary key (nombre)
) COMMENT 'Etiquetas de las preguntas';

CREATE TABLE examen (
	id bigint default (next value for exa_sequence) not null,
	descripcion varchar(255) not null,
	estado char(1) default 'N' not null,
	fecha date not null,
	curso_id bigint not null,
	primary key (id),
	check (estado IN ('N', 'O', 'C', 'S', 'D', 'R', 'E'))
) COMMENT 'Exámenes de los cursos';

CREATE TABLE formula (
	id bigint not null,
	basicas integer default 0 not null check (basicas<=99 AND basicas>=-99),
	corte integer default 0 check (corte>=0 AND corte<=999),
	tipo_criterio char(1) default 'E' not null,
	formula varchar(2048),
	tipo_invalidado char(1) default 'S' not null,
	min_respuestas integer default 0 check (min_respuestas<=99 AND min_respuestas>=-99),
	nota_maxima decimal(6,3) default 0.000 not null,
	nota_maxima_suspenso decimal(6,3) default 0.000,
	nota_minima decimal(6,3) default 0.000,
	tipo_parametro char(1) default '1' not null,
	pen_blanco decimal(6,3) default 0.000 not null,
	pen_fallo decimal(6,3) default 0.000 not null,
	es_penalizacion_porcentaje char(1) default 'F' not null,
	peso_blanco integer default 0 not null check (peso_blanco<=99 AND peso_blanco>=-99),
	peso_fallo integer default 0 not null check (peso_fallo<=99 AND peso_fallo>=-99),
	total_preguntas integer default 0 not null check (total_preguntas>=0 AND total_preguntas<=999),
	primary key (id),
	check (tipo_criterio IN ('E', 'P', 'F', 'S', 'A') AND tipo_invalidado IN ('E', 'S', 'U') AND tipo_parametro IN ('1', '2'))
) COMMENT 'Fórmula de corrección de un examen';

CREATE TABLE grupo (
	id bigint default (next value for grp_sequence) not null,
	codigo varchar(10) not null,
	nombre varchar(90) not null,
	primary key (id)
) COMMENT 'Grupos de usuarios';

CREATE TABLE merito (
	id bigint default (next value for mer_sequence) not null,
	codigo varchar(30) not null,
	nombre varchar(90) not null,
	centro_id bigint,
	curso_id bigint,
	primary key (id)
) COMMENT 'Méritos generales';

CREATE TABLE merito_alumno (
	id bigint default (next value for mea_sequence) not null,
	meritos JSON not null,
	puntuaciones JSON not null,
	alumno_id bigint not null,
	curso_id bigint not null,
	primary key (id)
) COMMENT 'Méritos por alumno y curso';

CREATE TABLE merito_det (
	id bigint default (next value for med_sequence) not null,
	es_agrupar char(1) default 'F' not null,
	descripcion varchar(500) not null,
	orden integer default 0 not null check (orden<=99 AND orden>=0),
	puntuacion decimal(5,2) default 0.00 not null,
	puntuacion_anual decimal(5,2) default 0.00 not null,
	puntuacion_diaria decimal(12,9) default 0.000000000 not null,
	puntuacion_hora decimal(7,4) default 0.0000 not null,
	puntuacion_maxima decimal(5,2) default 0.00 not null,
	puntuacion_minima decimal(5,2) default 0.00 not null,
	tipo char(1) default 'M' not null,
	es_valorar char(1) default 'F' not null,
	merito_id bigint not null,
	primary key (id),
	check (es_agrupar IN ('T', 'F') AND es_valorar IN ('T', 'F'))
) COMMENT 'Líneas de detalle del mérito';

CREATE TABLE modelo_de_examen (
	id bigint default (next value for mod_sequence) not null,
	codigo integer default 1 not null check (codigo>=1 AND codigo<=9),
	configuracion longblob not null,
	examen_id bigint not null,
	primary key (id)
) COMMENT 'Configuración de un examen';

CREATE TABLE nota (
	id bigint default (next value for not_sequence) not null,
	codigo_barras varchar(20),
	nota decimal(6,3) default 0.000 not null,
	alumno_id bigint not null,
	curso_id bigint not null,
	examen_id bigint not null,
	primary key (id)
) COMMENT 'Notas de los alumnos en los exámenes';

CREATE TABLE pdex_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de las preguntas de desarollo en exámenes';

CREATE TABLE pre_desarrollo_en_examen (
	id bigint default (next value for pdx_sequence) not null,
	es_basica char(1) default 'F' not null,
	cuestion varchar(5000) not null,
	es_latex char(1) default 'F' not null,
	observaciones varchar(512),
	orden integer default 1 not null check (orden>=1 AND orden<=99999999),
	tipo char(1) default 'T' not null,
	valor decimal(6,3) default 0.000 not null,
	examen_id bigint not null,
	pregunta_id bigint,
	primary key (id),
	check (es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'D'))
) COMMENT 'Preguntas de desarrollo que han aparecido en exámenes';

CREATE TABLE pre_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de preguntas';

CREATE TABLE pre_imagen_idioma (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de preguntas por idiomas';

CREATE TABLE pregunta (
	id bigint default (next value for pre_sequence) not null,
	es_barajar char(1) default 'T' not null,
	es_basica char(1) default 'F' not null,
	cuestion varchar(5000) not null,
	dificultad integer default 0 not null check (dificultad>=0 AND dificultad<=9),
	est_acierto integer default 0 not null check (est_acierto>=0 AND est_acierto<=999),
	est_total integer default 0 not null check (est_total>=0 AND est_total<=999),
	fecha_modificacion datetime(6),
	idioma varchar(2),
	es_latex char(1) default 'F' not null,
	observaciones varchar(512),
	tipo char(1) default 'T' not null,
	primary key (id),
	check (es_barajar IN ('T', 'F') AND es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'T', 'D'))
) COMMENT 'Banco de datos de preguntas';

CREATE TABLE pregunta_en_examen (
	id bigint default (next value for prex_sequence) not null,
	es_basica char(1) default 'F' not null,
	cuestion varchar(5000) not null,
	es_invalida char(1) default 'F' not null,
	es_latex char(1) default 'F' not null,
	observaciones varchar(512),
	tipo char(1) default 'T' not null,
	valor decimal(6,3) default 0.000 not null,
	examen_id bigint not null,
	pregunta_id bigint,
	primary key (id),
	check (es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'T', 'D'))
) COMMENT 'Preguntas que han aparecido en los exámenes';

CREATE TABLE pregunta_en_examen_idioma (
	id bigint default (next value for pxd_sequence) not null,
	cuestion varchar(5000) not null,
	idioma varchar(2) not null,
	es_latex char(1) default 'F' not null,
	examen_id bigint not null,
	pregunta_en_examen_id bigint,
	primary key (id),
	check (es_latex IN ('T', 'F'))
) COMMENT 'Preguntas que han aparecido en los exámenes por idiomas';

CREATE TABLE pregunta_etiqueta (
	pregunta_id bigint not null,
	etiqueta_nombre varchar(50) not null,
	primary key (pregunta_id, etiqueta_nombre)
);

CREATE TABLE pregunta_idioma (
	id bigint default (next value for pid_sequence) not null,
	cuestion varchar(5000) not null,
	idioma varchar(2) not null,
	pregunta_id bigint,
	primary key (id)
) COMMENT 'Banco de datos de preguntas por idiomas';

CREATE TABLE pregunta_tema (
	pregunta_id bigint not null,
	tema_id bigint not null,
	orden integer default 1 not null check (orden>=1 AND orden<=99999999),
	primary key (pregunta_id, tema_id)
) COMMENT 'Preguntas y temas a los que pertenece';

CREATE TABLE prex_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de preguntas en exámenes';

CREATE TABLE prex_imagen_idioma (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de preguntas de exámenes por idiomas';

CREATE TABLE red_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de las respuestas de desarrollo';

CREATE TABLE res_desarrollo (
	id bigint default (next value for red_sequence) not null,
	es_latex char(1) default 'F' not null,
	texto varchar(2048) not null,
	pregunta_id bigint not null,
	primary key (id)
) COMMENT 'Respuestas de las preguntas de desarrollo';

CREATE TABLE res_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de respuestas';

CREATE TABLE res_imagen_idioma (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de respuestas por idiomas';

CREATE TABLE respuesta (
	id bigint default (next value for res_sequence) not null,
	es_correcta char(1) default 'F' not null,
	es_latex char(1) default 'F' not null,
	orden integer default 0 not null check (orden<=99 AND orden>=0),
	texto varchar(2048) not null,
	pregunta_id bigint not null,
	primary key (id),
	check (es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F'))
) COMMENT 'Posible respuesta de la pregunta planteada';

CREATE TABLE respuesta_en_examen (
	id bigint default (next value for rex_sequence) not null,
	es_correcta char(1) default 'F' not null,
	es_invalida char(1) default 'F' not null,
	es_latex char(1) default 'F' not null,
	texto varchar(2048) not null,
	pregunta_en_examen_id bigint not null,
	primary key (id),
	check (es_correcta IN ('T', 'F') AND es_invalida IN ('T', 'F') AND es_latex IN ('T', 'F'))
) COMMENT 'Posible respuesta de la pregunta planteada, que apareció en un examen';

CREATE TABLE respuesta_en_examen_idioma (
	id bigint default (next value for rxd_sequence) not null,
	es_correcta char(1) default 'F' not null,
	es_latex char(1) default 'F' not null,
	texto varchar(2048) not null,
	pregunta_en_examen_idioma_id bigint not null,
	respuesta_en_examen_id bigint not null,
	primary key (id),
	check (es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F'))
) COMMENT 'Respuestas de las preguntas por idiomas, que han aparecido en los exámenes';

CREATE TABLE respuesta_idioma (
	id bigint default (next value for rid_sequence) not null,
	es_correcta char(1) default 'F' not null,
	es_latex char(1) default 'F' not null,
	orden integer default 0 not null check (orden<=99 AND orden>=0),
	texto varchar(2048) not null,
	pregunta_idioma_id bigint not null,
	primary key (id),
	check (es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F'))
) COMMENT 'Respuestas de las preguntas por idiomas';

CREATE TABLE rex_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de respuestas en exámen';

CREATE TABLE rex_imagen_idioma (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) COMMENT 'Imágenes de respuestas de exámenes por idiomas';

CREATE TABLE tema (
	id bigint default (next value for tem_sequence) not null,
	capitulo integer default 1 not null check (capitulo>=0 AND capitulo<=999),
	titulo varchar(255) not null,
	curso_id bigint not null,
	primary key (id)
) COMMENT 'Temas de los cursos';

CREATE TABLE usuario (
	id bigint default (next value for usu_sequence) not null,
	es_admin char(1) default 'F' not null,
	codigo varchar(80) not null,
	creado_por varchar(80),
	email varchar(128),
	nombre varchar(90),
	primary key (id),
	check (es_admin IN ('T', 'F'))
) COMMENT 'Usuarios de la aplicación';

CREATE TABLE usuario_grupo (
	grupo_id bigint not null,
	usuario_id bigint not null,
	es_coordinador char(1) default 'F' not null,
	primary key (grupo_id, usuario_id),
	check (es_coordinador IN ('T', 'F'))
) COMMENT 'Usuarios de cada grupo';

CREATE INDEX alu_idx_apellidos_nombre ON alumno (apellidos, nombre);
ALTER TABLE alumno ADD CONSTRAINT alu_unq_dni UNIQUE (dni);
ALTER TABLE alumno ADD CONSTRAINT alu_unq_identificador UNIQUE (identificador);
ALTER TABLE alumno ADD CONSTRAINT alu_unq_niu UNIQUE (niu);
ALTER TABLE alumno ADD CONSTRAINT alu_unq_correo UNIQUE (correo);
CREATE INDEX alc_idx_curso ON alumno_curso (curso_id);
CREATE INDEX ase_idx_examen ON asignar_error (examen_id);
CREATE INDEX ase_idx_curso ON asignar_error (curso_id);
CREATE INDEX asi_idx_centro ON asignatura (centro_id);
ALTER TABLE asignatura ADD CONSTRAINT asi_unq_centro_codigo UNIQUE (centro_id, codigo);
CREATE INDEX cen_idx_nombre ON centro (nombre);
ALTER TABLE centro ADD CONSTRAINT cen_unq_codigo UNIQUE (codigo);
CREATE INDEX cdb_idx_examen ON codigo_barras (examen_id);
CREATE INDEX cdb_idx_codigo_inicial ON codigo_barras (codigo_inicial);
CREATE INDEX cri_idx_pregunta ON criterio (pregunta_id);
CREATE INDEX crx_idx_pre_desarrollo_en_examen ON criterio_en_examen (pre_desarrollo_en_examen_id);
CREATE INDEX cur_idx_asignatura ON curso (asignatura_id);
CREATE INDEX cur_idx_grupo ON curso (grupo_id);
ALTER TABLE curso ADD CONSTRAINT cur_unq_asignatura_codigo UNIQUE (asignatura_id, codigo);
CREATE INDEX exa_idx_curso ON examen (curso_id);
CREATE INDEX exa_idx_fecha ON examen (fecha);
ALTER TABLE grupo ADD CONSTRAINT grp_unq_codigo UNIQUE (codigo);
CREATE INDEX mer_idx_nombre ON merito (nombre);
ALTER TABLE merito ADD CONSTRAINT mer_unq_centro_codigo UNIQUE (centro_id, codigo);
ALTER TABLE merito ADD CONSTRAINT mer_unq_curso_codigo UNIQUE (curso_id, codigo);
CREATE INDEX med_idx_merito ON merito_det (merito_id);
CREATE INDEX mod_idx_examen ON modelo_de_examen (examen_id);
ALTER TABLE modelo_de_examen ADD CONSTRAINT mod_unq_examen_codigo UNIQUE (examen_id, codigo);
CREATE INDEX not_idx_examen ON nota (examen_id);
CREATE INDEX not_idx_alumno_curso ON nota (alumno_id, curso_id);
CREATE INDEX pdx_idx_examen ON pre_desarrollo_en_examen (examen_id);
CREATE INDEX pdx_idx_pregunta ON pre_desarrollo_en_examen (pregunta_id);
CREATE INDEX pre_idx_dificultad ON pregunta (dificultad);
CREATE INDEX prex_idx_examen ON pregunta_en_examen (examen_id);
CREATE INDEX prex_idx_pregunta ON pregunta_en_examen (pregunta_id);
CREATE INDEX pxd_idx_examen ON pregunta_en_examen_idioma (examen_id);
CREATE INDEX pxd_idx_pregunta_en_examen ON pregunta_en_examen_idioma (pregunta_en_examen_id);
CREATE INDEX pid_idx_pregunta ON pregunta_idioma (pregunta_id);
ALTER TABLE pregunta_idioma ADD CONSTRAINT pid_unq_pregunta_idioma UNIQUE (pregunta_id, idioma);
CREATE INDEX red_idx_pregunta ON res_desarrollo (pregunta_id);
ALTER TABLE res_desarrollo ADD CONSTRAINT red_unq_pregunta UNIQUE (pregunta_id);
CREATE INDEX res_idx_pregunta ON respuesta (pregunta_id);
ALTER TABLE respuesta ADD CONSTRAINT res_unq_pregunta_orden UNIQUE (pregunta_id, orden);
CREATE INDEX rex_idx_pregunta_en_examen ON respuesta_en_examen (pregunta_en_examen_id);
CREATE INDEX rxd_idx_pregunta_en_examen_idioma ON respuesta_en_examen_idioma (pregunta_en_examen_idioma_id);
CREATE INDEX rxd_idx_respuesta_en_examen ON respuesta_en_examen_idioma (respuesta_en_examen_id);
CREATE INDEX rid_idx_pregunta_idioma ON respuesta_idioma (pregunta_idioma_id);
CREATE INDEX tem_idx_curso ON tema (curso_id);
ALTER TABLE usuario ADD CONSTRAINT usu_unq_codigo UNIQUE (codigo);
ALTER TABLE usuario ADD CONSTRAINT usu_unq_email UNIQUE (email);
CREATE INDEX usg_idx_grupo ON usuario_grupo (grupo_id);

ALTER TABLE alu_imagen ADD CONSTRAINT alui_fk_alumno FOREIGN KEY (id) REFERENCES alumno (id);
ALTER TABLE alumno_curso ADD CONSTRAINT aluc_fk_alumno FOREIGN KEY (alumno_id) REFERENCES alumno (id);
ALTER TABLE alumno_curso ADD CONSTRAINT aluc_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE asignar_error ADD CONSTRAINT ase_fk_alumno FOREIGN KEY (alumno_id) REFERENCES alumno (id);
ALTER TABLE asignar_error ADD CONSTRAINT ase_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE asignar_error ADD CONSTRAINT ase_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE asignar_error ADD CONSTRAINT ase_fk_nota FOREIGN KEY (nota_id) REFERENCES nota (id);
ALTER TABLE asignatura ADD CONSTRAINT asi_fk_centro FOREIGN KEY (centro_id) REFERENCES centro (id);
ALTER TABLE cen_imagen ADD CONSTRAINT ceni_fk_centro FOREIGN KEY (id) REFERENCES centro (id);
ALTER TABLE codigo_barras ADD CONSTRAINT cdb_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE cor_imagen ADD CONSTRAINT cori_fk_correccion FOREIGN KEY (id) REFERENCES correccion (id);
ALTER TABLE core_imagen ADD CONSTRAINT corei_fk_correccion FOREIGN KEY (id) REFERENCES corregir_error (id);
ALTER TABLE correccion ADD CONSTRAINT cor_fk_nota FOREIGN KEY (id) REFERENCES nota (id);
ALTER TABLE corregir_error ADD CONSTRAINT coe_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE criterio ADD CONSTRAINT cri_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id);
ALTER TABLE criterio_en_examen ADD CONSTRAINT crx_fk_pre_desarrollo_en_examen FOREIGN KEY (pre_desarrollo_en_examen_id) REFERENCES pre_desarrollo_en_examen (id);
ALTER TABLE curso ADD CONSTRAINT cur_fk_asignatura FOREIGN KEY (asignatura_id) REFERENCES asignatura (id);
ALTER TABLE curso ADD CONSTRAINT cur_fk_grupo FOREIGN KEY (grupo_id) REFERENCES grupo (id);
ALTER TABLE examen ADD CONSTRAINT exa_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE formula ADD CONSTRAINT for_fk_examen FOREIGN KEY (id) REFERENCES examen (id);
ALTER TABLE merito ADD CONSTRAINT mer_fk_centro FOREIGN KEY (centro_id) REFERENCES centro (id);
ALTER TABLE merito ADD CONSTRAINT mer_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE merito_alumno ADD CONSTRAINT mea_fk_alumno_curso FOREIGN KEY (alumno_id, curso_id) REFERENCES alumno_curso (alumno_id, curso_id);
ALTER TABLE merito_det ADD CONSTRAINT med_fk_merito FOREIGN KEY (merito_id) REFERENCES merito (id);
ALTER TABLE modelo_de_examen ADD CONSTRAINT mod_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE nota ADD CONSTRAINT not_fk_alumno_curso FOREIGN KEY (alumno_id, curso_id) REFERENCES alumno_curso (alumno_id, curso_id);
ALTER TABLE nota ADD CONSTRAINT not_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE pdex_imagen ADD CONSTRAINT pdim_fk_pregunta_en_examen FOREIGN KEY (id) REFERENCES pre_desarrollo_en_examen (id);
ALTER TABLE pre_desarrollo_en_examen ADD CONSTRAINT pdx_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE pre_desarrollo_en_examen ADD CONSTRAINT pdx_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id);
ALTER TABLE pre_imagen ADD CONSTRAINT pim_fk_pregunta FOREIGN KEY (id) REFERENCES pregunta (id);
ALTER TABLE pre_imagen_idioma ADD CONSTRAINT pii_fk_pregunta_idioma FOREIGN KEY (id) REFERENCES pregunta_idioma (id);
ALTER TABLE pregunta_en_examen ADD CONSTRAINT prex_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE pregunta_en_examen ADD CONSTRAINT prex_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id);
ALTER TABLE pregunta_en_examen_idioma ADD CONSTRAINT pxd_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE pregunta_en_examen_idioma ADD CONSTRAINT pxd_fk_pregunta_en_examen FOREIGN KEY (pregunta_en_examen_id) REFERENCES pregunta_en_examen (id);
ALTER TABLE pregunta_etiqueta ADD CONSTRAINT pree_fk_etiqueta FOREIGN KEY (etiqueta_nombre) REFERENCES etiqueta (nombre);
ALTER TABLE pregunta_etiqueta ADD CONSTRAINT pree_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id);
ALTER TABLE pregunta_idioma ADD CONSTRAINT pid_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id);
ALTER TABLE pregunta_tema ADD CONSTRAINT pret_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id);
ALTER TABLE pregunta_tema ADD CONSTRAINT pret_fk_tema FOREIGN KEY (tema_id) REFERENCES tema (id);
ALTER TABLE prex_imagen ADD CONSTRAINT peim_fk_pregunta_en_examen FOREIGN KEY (id) REFERENCES pregunta_en_examen (id);
ALTER TABLE prex_imagen_idioma ADD CONSTRAINT pxo_fk_pregunta_en_examen_idioma FOREIGN KEY (id) REFERENCES pregunta_en_examen_idioma (id);
ALTER TABLE red_imagen ADD CONSTRAINT rdi_fk_respuesta FOREIGN KEY (id) REFERENCES res_desarrollo (id);
ALTER TABLE res_desarrollo ADD CONSTRAINT red_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id);
ALTER TABLE res_imagen ADD CONSTRAINT rim_fk_respuesta FOREIGN KEY (id) REFERENCES respuesta (id);
ALTER TABLE res_imagen_idioma ADD CONSTRAINT rii_fk_respuesta_idioma FOREIGN KEY (id) REFERENCES respuesta_idioma (id);
ALTER TABLE respuesta ADD CONSTRAINT res_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id);
ALTER TABLE respuesta_en_examen ADD CONSTRAINT rex_fk_pregunta FOREIGN KEY (pregunta_en_examen_id) REFERENCES pregunta_en_examen (id);
ALTER TABLE respuesta_en_examen_idioma ADD CONSTRAINT rxd_fk_pregunta_en_examen_idioma FOREIGN KEY (pregunta_en_examen_idioma_id) REFERENCES pregunta_en_examen_idioma (id);
ALTER TABLE respuesta_en_examen_idioma ADD CONSTRAINT rxd_fk_respuesta_en_examen FOREIGN KEY (respuesta_en_examen_id) REFERENCES respuesta_en_examen (id);
ALTER TABLE respuesta_idioma ADD CONSTRAINT rid_fk_pregunta_idioma FOREIGN KEY (pregunta_idioma_id) REFERENCES pregunta_idioma (id);
ALTER TABLE rex_imagen ADD CONSTRAINT reim_fk_respuesta FOREIGN KEY (id) REFERENCES respuesta_en_examen (id);
ALTER TABLE rex_imagen_idioma ADD CONSTRAINT rxo_fk_respuesta_en_examen_idioma FOREIGN KEY (id) REFERENCES respuesta_en_examen_idioma (id);
ALTER TABLE tema ADD CONSTRAINT tem_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE usuario_grupo ADD CONSTRAINT usg_fk_grupo FOREIGN KEY (grupo_id) REFERENCES grupo (id);
ALTER TABLE usuario_grupo ADD CONSTRAINT usg_fk_usuario FOREIGN KEY (usuario_id) REFERENCES usuario (id);
