/*
 * Declares three read queries over grades: one exam's grades, a course's exam dates within a
 * range, and a per-student grade table across those exams.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only transactions apply to all three methods, as none of them declares its own.
 */
@Transactional(readOnly = true)
public interface CustomNotaRepository {

  List<AlumnoNotaDto> findNotas(CursoItemDto cursoDto, ExamenDto examenDto, boolean mostrarNombre, boolean ocultarDni);
  
  List<ExamenDto> findFechas(Long idCurso, Date fechaInicio, Date fechaFin);

  List<AlumnoNotaDto> listadoNotas(Long idCurso, Date fechaInicio, Date fechaFin, List<ExamenDto> listaExamenes);
  
} // interface CustomNotaRepository
