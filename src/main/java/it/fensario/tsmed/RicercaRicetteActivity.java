package it.fensario.tsmed;

import androidx.appcompat.app.AppCompatActivity;

public class RicercaRicetteActivity extends AppCompatActivity {
}
