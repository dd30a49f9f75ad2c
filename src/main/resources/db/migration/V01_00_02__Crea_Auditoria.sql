-- Auditoría. Envers guarda cada revisión en revision_info y el estado de las entidades auditadas
-- en las tablas _audit (revision_type 0 alta, 1 cambio, 2 baja; una columna _mod por campo).
-- Las tablas _audit_log las llenan los disparadores con la fila anterior y la nueva en JSON y el
-- usuario de la variable @logged_user de la sesión (si no se ha fijado, el usuario de MariaDB).

CREATE SEQUENCE rev_sequence;

CREATE TABLE pre_imagen_audit (
	id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	imagen longblob,
	imagen_mod bit,
	original longblob,
	original_mod bit,
	primary key (id, revision_id)
);

CREATE TABLE pre_imagen_idioma_audit (
	id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	imagen longblob,
	imagen_mod bit,
	original longblob,
	original_mod bit,
	primary key (id, revision_id)
);

CREATE TABLE pregunta_audit (
	id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	es_barajar char(1),
	es_barajar_mod bit,
	es_basica char(1),
	es_basica_mod bit,
	cuestion varchar(5000),
	cuestion_mod bit,
	dificultad integer,
	dificultad_mod bit,
	est_acierto integer,
	est_acierto_mod bit,
	est_total integer,
	est_total_mod bit,
	fecha_modificacion datetime(6),
	fecha_modificacion_mod bit,
	idioma varchar(2),
	idioma_mod bit,
	es_latex char(1),
	es_latex_mod bit,
	observaciones varchar(512),
	observaciones_mod bit,
	tipo char(1),
	tipo_mod bit,
	respuestas_mod bit,
	temas_mod bit,
	respuesta_desarrollo_mod bit,
	primary key (id, revision_id)
);

CREATE TABLE pregunta_audit_log (
	dml_timestamp datetime(6) not null,
	dml_type varchar(6) not null,
	pregunta_id bigint not null,
	dml_created_by varchar(128) not null,
	new_row_data json,
	old_row_data json,
	primary key (dml_timestamp, dml_type, pregunta_id),
	check (dml_type IN ('DELETE', 'INSERT', 'UPDATE'))
) COMMENT 'Versionado de preguntas';

CREATE TABLE pregunta_tema_audit (
	pregunta_id bigint not null,
	tema_id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	orden integer,
	orden_mod bit,
	pregunta_mod bit,
	tema_mod bit,
	primary key (pregunta_id, tema_id, revision_id)
);

CREATE TABLE red_imagen_audit (
	id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	imagen longblob,
	imagen_mod bit,
	original longblob,
	original_mod bit,
	primary key (id, revision_id)
);

CREATE TABLE res_desarrollo_audit (
	id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	es_latex char(1),
	es_latex_mod bit,
	texto varchar(2048),
	texto_mod bit,
	pregunta_id bigint,
	pregunta_mod bit,
	primary key (id, revision_id)
);

CREATE TABLE res_imagen_audit (
	id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	imagen longblob,
	imagen_mod bit,
	original longblob,
	original_mod bit,
	primary key (id, revision_id)
);

CREATE TABLE res_imagen_idioma_audit (
	id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	imagen longblob,
	imagen_mod bit,
	original longblob,
	original_mod bit,
	primary key (id, revision_id)
);

CREATE TABLE respuesta_audit (
	id bigint not null,
	revision_id bigint not null,
	revision_type tinyint,
	es_correcta char(1),
	es_correcta_mod bit,
	es_latex char(1),
	es_latex_mod bit,
	orden integer,
	orden_mod bit,
	texto varchar(2048),
	texto_mod bit,
	pregunta_id bigint,
	pregunta_mod bit,
	primary key (id, revision_id)
);

CREATE TABLE revision_info (
	id bigint default (next value for rev_sequence) not null,
	timestamp datetime(6) not null,
	user_name varchar(128),
	primary key (id)
) COMMENT 'Revisiones de la auditoría';



CREATE TABLE pre_imagen_audit_log (
	dml_timestamp datetime(6) not null,
	dml_type varchar(6) not null,
	pre_imagen_id bigint not null,
	dml_created_by varchar(128) not null,
	new_row_data json,
	old_row_data json,
	primary key (dml_timestamp, dml_type, pre_imagen_id),
	check (dml_type IN ('DELETE', 'INSERT', 'UPDATE'))
) COMMENT 'Versionado de imágenes de preguntas';

CREATE TABLE usuario_grupo_audit_log (
	dml_timestamp datetime(6) not null,
	dml_type varchar(6) not null,
	usuario_id bigint not null,
	grupo_id bigint not null,
	dml_created_by varchar(128) not null,
	new_row_data json,
	old_row_data json,
	primary key (dml_timestamp, dml_type, usuario_id, grupo_id),
	check (dml_type IN ('DELETE', 'INSERT', 'UPDATE'))
) COMMENT 'Versionado de los usuarios de los grupos';


ALTER TABLE pre_imagen_audit ADD CONSTRAINT pre_imagen_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE pre_imagen_idioma_audit ADD CONSTRAINT pre_imagen_idioma_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE pregunta_audit ADD CONSTRAINT pregunta_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE pregunta_tema_audit ADD CONSTRAINT pregunta_tema_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE red_imagen_audit ADD CONSTRAINT red_imagen_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE res_desarrollo_audit ADD CONSTRAINT res_desarrollo_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE res_imagen_audit ADD CONSTRAINT res_imagen_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE res_imagen_idioma_audit ADD CONSTRAINT res_imagen_idioma_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE respuesta_audit ADD CONSTRAINT respuesta_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);

-- Disparadores de los registros de cambios

CREATE TRIGGER pre_trg_insert AFTER INSERT ON pregunta FOR EACH ROW
	INSERT INTO pregunta_audit_log (dml_timestamp, dml_type, pregunta_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'INSERT', NEW.id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		NULL,
		JSON_OBJECT('id', NEW.id, 'cuestion', NEW.cuestion, 'idioma', NEW.idioma, 'observaciones', NEW.observaciones, 'fecha_modificacion', NEW.fecha_modificacion, 'es_barajar', NEW.es_barajar, 'es_basica', NEW.es_basica, 'es_latex', NEW.es_latex, 'dificultad', NEW.dificultad, 'est_acierto', NEW.est_acierto, 'est_total', NEW.est_total, 'tipo', NEW.tipo));

CREATE TRIGGER pre_trg_update AFTER UPDATE ON pregunta FOR EACH ROW
	INSERT INTO pregunta_audit_log (dml_timestamp, dml_type, pregunta_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'UPDATE', NEW.id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		JSON_OBJECT('id', OLD.id, 'cuestion', OLD.cuestion, 'idioma', OLD.idioma, 'observaciones', OLD.observaciones, 'fecha_modificacion', OLD.fecha_modificacion, 'es_barajar', OLD.es_barajar, 'es_basica', OLD.es_basica, 'es_latex', OLD.es_latex, 'dificultad', OLD.dificultad, 'est_acierto', OLD.est_acierto, 'est_total', OLD.est_total, 'tipo', OLD.tipo),
		JSON_OBJECT('id', NEW.id, 'cuestion', NEW.cuestion, 'idioma', NEW.idioma, 'observaciones', NEW.observaciones, 'fecha_modificacion', NEW.fecha_modificacion, 'es_barajar', NEW.es_barajar, 'es_basica', NEW.es_basica, 'es_latex', NEW.es_latex, 'dificultad', NEW.dificultad, 'est_acierto', NEW.est_acierto, 'est_total', NEW.est_total, 'tipo', NEW.tipo));

CREATE TRIGGER pre_trg_delete AFTER DELETE ON pregunta FOR EACH ROW
	INSERT INTO pregunta_audit_log (dml_timestamp, dml_type, pregunta_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'DELETE', OLD.id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		JSON_OBJECT('id', OLD.id, 'cuestion', OLD.cuestion, 'idioma', OLD.idioma, 'observaciones', OLD.observaciones, 'fecha_modificacion', OLD.fecha_modificacion, 'es_barajar', OLD.es_barajar, 'es_basica', OLD.es_basica, 'es_latex', OLD.es_latex, 'dificultad', OLD.dificultad, 'est_acierto', OLD.est_acierto, 'est_total', OLD.est_total, 'tipo', OLD.tipo),
		NULL);

CREATE TRIGGER pim_trg_insert AFTER INSERT ON pre_imagen FOR EACH ROW
	INSERT INTO pre_imagen_audit_log (dml_timestamp, dml_type, pre_imagen_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'INSERT', NEW.id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		NULL,
		JSON_OBJECT('id', NEW.id, 'imagen', HEX(NEW.imagen), 'original', HEX(NEW.original)));

CREATE TRIGGER pim_trg_update AFTER UPDATE ON pre_imagen FOR EACH ROW
	INSERT INTO pre_imagen_audit_log (dml_timestamp, dml_type, pre_imagen_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'UPDATE', NEW.id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		JSON_OBJECT('id', OLD.id, 'imagen', HEX(OLD.imagen), 'original', HEX(OLD.original)),
		JSON_OBJECT('id', NEW.id, 'imagen', HEX(NEW.imagen), 'original', HEX(NEW.original)));

CREATE TRIGGER pim_trg_delete AFTER DELETE ON pre_imagen FOR EACH ROW
	INSERT INTO pre_imagen_audit_log (dml_timestamp, dml_type, pre_imagen_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'DELETE', OLD.id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		JSON_OBJECT('id', OLD.id, 'imagen', HEX(OLD.imagen), 'original', HEX(OLD.original)),
		NULL);

CREATE TRIGGER usg_trg_insert AFTER INSERT ON usuario_grupo FOR EACH ROW
	INSERT INTO usuario_grupo_audit_log (dml_timestamp, dml_type, usuario_id, grupo_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'INSERT', NEW.usuario_id, NEW.grupo_id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		NULL,
		JSON_OBJECT('usuario_id', NEW.usuario_id, 'grupo_id', NEW.grupo_id, 'es_coordinador', NEW.es_coordinador));

CREATE TRIGGER usg_trg_update AFTER UPDATE ON usuario_grupo FOR EACH ROW
	INSERT INTO usuario_grupo_audit_log (dml_timestamp, dml_type, usuario_id, grupo_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'UPDATE', NEW.usuario_id, NEW.grupo_id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		JSON_OBJECT('usuario_id', OLD.usuario_id, 'grupo_id', OLD.grupo_id, 'es_coordinador', OLD.es_coordinador),
		JSON_OBJECT('usuario_id', NEW.usuario_id, 'grupo_id', NEW.grupo_id, 'es_coordinador', NEW.es_coordinador));

CREATE TRIGGER usg_trg_delete AFTER DELETE ON usuario_grupo FOR EACH ROW
	INSERT INTO usuario_grupo_audit_log (dml_timestamp, dml_type, usuario_id, grupo_id, dml_created_by, old_row_data, new_row_data)
	VALUES (NOW(6), 'DELETE', OLD.usuario_id, OLD.grupo_id, COALESCE(@logged_user, SUBSTRING_INDEX(USER(), '@', 1)),
		JSON_OBJECT('usuario_id', OLD.usuario_id, 'grupo_id', OLD.grupo_id, 'es_coordinador', OLD.es_coordinador),
		NULL);
