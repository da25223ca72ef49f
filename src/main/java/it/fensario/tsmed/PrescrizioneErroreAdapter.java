package it.fensario.tsmed;

/** Type of ResponseInvioActivity's unused adapter field. */
public class PrescrizioneErroreAdapter {
}
