-- Versión 2.0.2 de la base de datos antigua (Derby): el identificador de cada alumno pasa a
-- calcularse a partir de su DNI (DBUpdate.identificadorAlumno) y la columna DNI se llama CODIGO,
-- que es la que exporta DerbyToMariaExporter.
JAVA_PROCEDURE idAlumno;
RENAME COLUMN ALUMNO.DNI TO CODIGO;
